/*
 * Handles one HTTP exchange for an ActivityExtend screen: onStart can show its progress overlay,
 * onFinish hides it, and the body in between is parsed as a JSON envelope with "status" and "data"
 * fields. An "ok" status passes data to requestSuccess. An "error" status either closes the screen
 * on security_failed or auth_failed or passes data to requestError. Any other status, any body
 * that cannot be parsed and any transport failure ends in a generic error dialog. requestSuccess,
 * requestError and requestErrorMessage are public and the class is not final, so a subclass can
 * replace what is done with the data.
 */
package com.ralrorel.scandeal.helpers;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.ralrorel.scandeal.R;
import com.ralrorel.scandeal.activities.SplashActivity;
import com.ralrorel.scandeal.customer.activities.MainActivity;
import com.ralrorel.scandeal.pushnotifications.PushBroadcastReceiver;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class ApiResponseHandler extends AsyncHttpResponseHandler {

    /**
     * When false, no overlay is shown at start and requestSuccess shows no success message;
     * onFinish still hides the overlay.
     */
    private boolean progressDialogShow = true;
    private ActivityExtend ctx;

    public ApiResponseHandler(ActivityExtend ctx) {
        this.ctx = ctx;
    }

    public ApiResponseHandler(ActivityExtend ctx, boolean progressDialogShow) {
        this.ctx = ctx;
        this.progressDialogShow = progressDialogShow;
    }

    @Override
    public void onStart() {
        Log.v("ApiResponseHandler","Http Request Started");

        if(progressDialogShow) ctx.showScandealProgressDialog();
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        try {
            // Decodes with the platform default charset; a body that is not a JSON object, such as
            // an HTML error page, ends up in the catch below.
            String response = new String(responseBody);
            JSONObject jsonObject = new JSONObject(response);
            onSuccess(jsonObject);
        } catch (JSONException e) {
            Log.e("ApiResponse JSON Error", e.getMessage());
            // The overlay is not hidden here; onFinish does that.
            ctx.showAlertDialog(
                    R.string.error,
                    R.string.error_server_communication_error,
                    R.string.ok);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        // The body text only reaches the log; onFailure(String) shows the same fixed resource
        // strings whatever the body says.
        if (responseBody == null) onFailure(getString(R.string.error_server_communication_error));
        else onFailure(new String(responseBody));
    }

    @Override
    public void onFinish() {
        Log.v("ApiResponseHandler","Http Request Finished");
        ctx.hideScandealProgressDialog();
    }

    public void onFailure(String error) {
        Log.e("ApiResponse onFailure", error);
        ctx.hideScandealProgressDialog();

        ctx.showAlertDialog(
                R.string.error,
                R.string.error_server_communication_error,
                R.string.ok);
    }

    private void onSuccess(JSONObject response) {
        ctx.hideScandealProgressDialog();

        try {
            if(response.has("status")) {
                String statusResponse = response.getString("status");
                // data is read before the status is compared, so a response without a data object
                // fails as a JSON error even when the status is ok.
                JSONObject responseResult = response.getJSONObject("data");
                // For example, {"status":"ok","data":{"message":"Saved"}} reaches requestSuccess
                // with {"message":"Saved"}.
                if(statusResponse.equals("ok")) {
                    requestSuccess(responseResult);
                } else if(statusResponse.equals("error")) {
                    if(responseResult.has("error_status")) {
                        String error_status = responseResult.getString("error_status");
                        // Both codes run the same steps: a toast, then, unless the screen is
                        // SplashActivity, a MainActivity opened from a push starts SplashActivity
                        // as a new task with returnValue 3 and the static push flag set, while any
                        // other screen just finishes.
                        if(error_status.equals("security_failed")) {
                            Log.e("ApiResponseHandler" , "Security failed!");
                            Toast.makeText(ctx, ctx.getString(R.string.security_failed), Toast.LENGTH_LONG).show();
                            if(!(ctx instanceof SplashActivity)) {
                                if(ctx instanceof MainActivity) {
                                    if(((MainActivity) ctx).startFromPush) {
                                        Intent intent = new Intent(ctx, SplashActivity.class);
                                        intent.putExtra("returnValue", 3);
                                        PushBroadcastReceiver.startFromPush = true;
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        ctx.startActivity(intent);
                                    } else {
                                        ctx.finish();
                                    }
                                } else {
                                    ctx.finish();
                                }
                            }
                            // Returning here skips requestError, so these two codes never show the
                            // server's message dialog.
                            return;
                        } else if(error_status.equals("auth_failed")) {
                            Log.e("ApiResponseHandler" , "Auth failed!");
                            Toast.makeText(ctx, ctx.getString(R.string.security_failed), Toast.LENGTH_LONG).show();
                            if(!(ctx instanceof SplashActivity)) {
                                if(ctx instanceof MainActivity) {
                                    if(((MainActivity) ctx).startFromPush) {
                                        Intent intent = new Intent(ctx, SplashActivity.class);
                                        intent.putExtra("returnValue", 3);
                                        PushBroadcastReceiver.startFromPush = true;
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        ctx.startActivity(intent);
                                    } else {
                                        ctx.finish();
                                    }
                                } else {
                                    ctx.finish();
                                }
                            }
                            return;
                        }
                    }
                    // An error without a recognised error_status, such as
                    // {"status":"error","data":{"message":"Invalid code"}}, comes here and,
                    // through requestErrorMessage, shows "Invalid code".
                    requestError(responseResult);
                } else {
                    // Any status other than ok or error is handled like a transport failure.
                    onFailure(getString(R.string.error_server_communication_error));
                }
            } else {
                onFailure(getString(R.string.error_server_communication_error));
            }
        } catch (JSONException e) {
            Log.e("ApiResponse JSON Error", e.getMessage());
            onFailure(getString(R.string.error_server_communication_error));
        }
    }

    public void requestSuccess(JSONObject data) {
        try {
            // With progressDialogShow true and data {"message":"Saved"}, a dialog titled with
            // R.string.done shows "Saved"; data without a message field shows nothing.
            if(progressDialogShow) {
                if(data.has("message")) {
                    String message = data.getString("message");
                    ctx.showAlertDialog(
                            R.string.done,
                            message,
                            R.string.ok);
                    // Called after the show so the live dialog can be cancelled, which clears its
                    // state through the cancel listener; the setting also stays for later dialogs
                    // of the activity.
                    ctx.setAlertDialogCancelable(true);
                }
            }
        } catch (JSONException e) {
            Log.e("ApiResponse JSON Error", e.getMessage());
        }
    }

    public void requestError(JSONObject data) {
        try {
            // If the message field is absent, the JSONException is only logged and no dialog
            // appears for that error.
            String message = data.getString("message");
            requestErrorMessage(message);
        } catch (JSONException e) {
            Log.e("ApiResponse JSON Error", e.getMessage());
        }
    }

    /**
     * Titles the dialog with the app name; the server text is passed as a String, so it goes
     * through Html.fromHtml and any markup in it is rendered.
     */
    public void requestErrorMessage(String message) {
        ctx.showAlertDialog(
                R.string.app_name,
                message,
                R.string.ok);
    }

    private String getString(int resId) {
        return ctx.getString(resId);
    }
}
