/*
 * Gives script in a WebView page calls that close the hosting activity with a result code and
 * extras. Each navigation method takes the activity's launching Intent through getIntent and adds
 * any pending title and message plus its id or data argument. It then sets that Intent as the
 * result under one ACTION_ code and finishes the activity. MessageAfterClose only stores the title
 * and message, so script must call it before the navigation call they should travel with. Every
 * method swallows any Throwable, so a failure leaves the activity open and gives the script no
 * signal.
 */
package com.ralrorel.scandeal.helpers;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

@SuppressWarnings("ALL")
public class WebAppInterface {

    //region constants

    public final static int ACTION_NONE = 0;

    /**
     * Codes handed to setResult, which the caller uses to pick a destination. ACTION_NONE is 0,
     * the same value as Activity.RESULT_CANCELED, so Close has the same code a caller sees when no
     * result was set.
     */
    public final static int ACTION_GoToHome = 2;
    public final static int ACTION_GoToTransactionResult = 3;
    public final static int ACTION_GoToReservation = 4;
    public final static int ACTION_GoToReservations = 5;
    public final static int ACTION_GoToCompliant = 6;
    public final static int ACTION_GoToAccounts = 7;
    public final static int ACTION_GoToAccount = 8;
    public final static int ACTION_ShowSale = 9;
    public final static int ACTION_GoToSettings = 10;

    //endregion

    //region fields

    Activity activity;
    WebView webView;

    //endregion

    //region constructor

    public WebAppInterface(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    //endregion

    //region private field

    private String title = "";
    /**
     * null means no message is pending; the title is attached only together with a message.
     */
    private String message = null;

    private Intent getIntent() {
        // Extras are added onto the Intent that started this activity, so its launch extras and
        // values put by earlier calls are returned with the result.
        Intent intent = activity.getIntent();
        if (message != null) {
            intent.putExtra("title", title);
            intent.putExtra("message", message);
        }
        return intent;
    }

    //endregion

    //region commands

    @JavascriptInterface
    public void GoToHome() {
        try {
            Intent intent = getIntent();
            // setResult must come before finish so that the caller receives this code and intent.
            activity.setResult(ACTION_GoToHome, intent);
            activity.finish();
        } catch (Throwable e) {
        }
    }

    @JavascriptInterface
    public void GoToTransactionResult(final String data) {
        try {
            Intent intent = getIntent();
            // The string is passed on exactly as the script gave it.
            intent.putExtra("data", data);
            activity.setResult(ACTION_GoToTransactionResult, intent);
            activity.finish();
        } catch (Throwable e) {
        }
    }

    @JavascriptInterface
    public void GoToSettings() {
        try {
            Intent intent = getIntent();
            activity.setResult(ACTION_GoToSettings, intent);
            activity.finish();
        } catch (Throwable e) {
        }
    }

    @JavascriptInterface
    public void GoToAccounts() {
        try {
            Intent intent = getIntent();
            activity.setResult(ACTION_GoToAccounts, intent);
            activity.finish();
        } catch (Throwable e) {
        }
    }

    @JavascriptInterface
    public void GoToAccount(final int id) {
        try {
            Intent intent = getIntent();
            // Stored as an int extra under "id"; GoToComplaint and GoToReservation use the same
            // key.
            intent.putExtra("id", id);
            activity.setResult(ACTION_GoToAccount, intent);
            activity.finish();
        } catch (Throwable e) {
        }
    }

    @JavascriptInterface
    public void GoToComplaint(final int id) {
        try {
            Intent intent = getIntent();
            intent.putExtra("id", id);
            activity.setResult(ACTION_GoToCompliant, intent);
            // Reported under the constant ACTION_GoToCompliant, value 6.
            activity.finish();
        } catch (Throwable e) {
        }
    }

    @JavascriptInterface
    public void ShowSale(final String data) {
        try {
            Intent intent = getIntent();
            intent.putExtra("data", data);
            activity.setResult(ACTION_ShowSale, intent);
            activity.finish();
        } catch (Throwable e) {
        }
    }

    @JavascriptInterface
    public void GoToReservations() {
        try {
            Intent intent = getIntent();
            activity.setResult(ACTION_GoToReservations, intent);
            activity.finish();
        } catch (Throwable e) {
        }
    }

    @JavascriptInterface
    public void GoToReservation(int id) {
        try {
            Intent intent = getIntent();
            intent.putExtra("id", id);
            activity.setResult(ACTION_GoToReservation, intent);
            activity.finish();
        } catch (Throwable e) {
        }
    }

    @JavascriptInterface
    public void MessageAfterClose(final String title, final String message) {
        try {
            // Nothing is sent here; the values wait until a later navigation call reads them in
            // getIntent, and they are never cleared.
            this.title = title;
            this.message = message;
        } catch (Throwable e) {
        }
    }

    @JavascriptInterface
    public void Close() {
        try {
            Intent intent = getIntent();
            // Even this ACTION_NONE result carries any pending title and message.
            activity.setResult(ACTION_NONE, intent);
            activity.finish();
        } catch (Throwable e) {
        }
    }

    //endregion
}
