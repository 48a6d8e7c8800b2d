/*
 * Serves as a base activity that gives each subclass two overlays: a progress view with a frame
 * animation, added to the content frame in onCreate, and one alert dialog rebuilt from fields.
 * Each public showAlertDialog overload first calls hideAlertDialog, then stores the title,
 * message, button labels and listeners in fields, then calls the private showAlertDialog, which
 * builds and shows a dialog from those fields alone. When the window rejects a show or a cancel,
 * isAlertDialogActive records it, and onResume or onWindowFocusChanged repeats that action.
 * onDestroy calls ApiRestClient.cancelRequests with this activity, then strips drawables and child
 * views under R.id.root.
 */
package com.ralrorel.scandeal.helpers;

import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.ralrorel.scandeal.R;

@SuppressWarnings("unused")
public abstract class ActivityExtend extends AppCompatActivity {

    /**
     * Stays null when inflation in onCreate fails, which turns showScandealProgressDialog and
     * hideScandealProgressDialog into no-ops.
     */
    private View progress_view;
    private AnimationDrawable animation;
    private AlertDialog alertDialog = null;
    /**
     * 0 means no dialog action is pending, 1 means the last show was rejected by the window and
     * must be repeated, and 2 means the last cancel threw and must be repeated; onResume and
     * onWindowFocusChanged read it.
     */
    private int isAlertDialogActive = 0;
    /**
     * Title through listener fields hold the content of the current or pending dialog; the private
     * showAlertDialog reads only these fields, which is what lets a rejected show be rebuilt later
     * with the same content.
     */
    private String alertDialogTitle = "";
    private String alertDialogMessage = "";
    /**
     * hideAlertDialog does not reset this, so a value set with setAlertDialogTextCenter carries
     * over to every later dialog until it is set again.
     */
    private boolean alertDialogTextCenter = true;
    private String alertDialogBtn1 = "";
    private String alertDialogBtn2 = "";
    private String alertDialogBtn3 = "";
    /**
     * Listeners 1 and 2 go to the builder's positive and negative buttons; listener 3 is a plain
     * View listener because it is attached to the neutral Button itself once the dialog is shown.
     */
    private DialogInterface.OnClickListener alertDialogListener1 = null;
    private DialogInterface.OnClickListener alertDialogListener2 = null;
    private View.OnClickListener alertDialogListener3 = null;
    /**
     * Like alertDialogTextCenter, this survives hideAlertDialog and applies to every dialog built
     * afterwards.
     */
    private boolean alertDialogCancelable = true;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Inflating with a root attaches the progress layout on top of the existing content,
            // and View.inflate then returns that root, so the lookups below search the whole
            // content frame.
            FrameLayout rootView = findViewById(android.R.id.content);
            View createdView = View.inflate(this, R.layout.progress_dialog, rootView);

            progress_view = createdView.findViewById(R.id.progress_view);
            ImageView progress_image = createdView.findViewById(R.id.progress_image);
            // The animation is read back from the background only after the background is set; any
            // exception here, including a failed cast, leaves both fields null.
            progress_image.setBackgroundResource(R.drawable.progress_dialog_animation);
            animation = (AnimationDrawable) progress_image.getBackground();
        } catch (Throwable ignored) {}
    }

    protected void onResume() {
        super.onResume();

        // Replays a dialog action that failed earlier, as onWindowFocusChanged does each time
        // focus returns.
        if(isAlertDialogActive == 1) showAlertDialog();
        else if(isAlertDialogActive == 2) hideAlertDialog();
    }

    public void showScandealProgressDialog() {
        // Does nothing if onCreate could not build the overlay.
        if(progress_view != null && animation != null) {
            progress_view.setVisibility(View.VISIBLE);
            animation.start();
        }
    }

    public void hideScandealProgressDialog() {
        if(progress_view != null && animation != null) {
            progress_view.setVisibility(View.INVISIBLE);
            animation.stop();
        }
    }

    @Override
    protected void onDestroy() {
        ApiRestClient.cancelRequests(this);
        super.onDestroy();
        try {
            // findViewById returns null when the subclass layout has no R.id.root, which
            // unbindDrawables treats as nothing to do; the gc requests run after the teardown.
            unbindDrawables(findViewById(R.id.root));
            Runtime.getRuntime().gc();
            System.gc();
        } catch (Throwable ignored) {}
    }

    /**
     * Walks the tree depth first: each background drops its callback to its view, each ImageView
     * drops its bitmap, and each group clears its children after they have been visited.
     */
    public void unbindDrawables(View view) {
        if(view == null) return;

        try {
            if(view.getBackground() != null)
                view.getBackground().setCallback(null);

            if(view instanceof ImageView) {
                ((ImageView) view).setImageBitmap(null);
            } else if (view instanceof ViewGroup) {
                // Children are visited before removeAllViews, because removing them first would
                // make getChildCount zero and skip them.
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                // An AdapterView keeps its children because its removeAllViews throws
                // UnsupportedOperationException.
                if(!(view instanceof AdapterView)) ((ViewGroup) view).removeAllViews();
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Does nothing when no dialog reference is held. On success it cancels the dialog and empties
     * the content fields and the pending flag; the text-centre and cancelable settings are kept.
     */
    public void hideAlertDialog() {
        try {
            if (alertDialog != null) {
                // If cancel throws IllegalArgumentException, the reset below is skipped, the
                // reference stays set and flag 2 asks onResume or onWindowFocusChanged to try
                // again.
                alertDialog.cancel();
                // With the reference cleared, the cancel listener's dialog == alertDialog check no
                // longer matches this dialog when its callback runs, so it cannot clear the fields
                // of a dialog shown next.
                alertDialog = null;
                alertDialogTitle = "";
                alertDialogMessage = "";
                alertDialogBtn1 = "";
                alertDialogBtn2 = "";
                alertDialogBtn3 = "";
                alertDialogListener1 = null;
                alertDialogListener2 = null;
                alertDialogListener3 = null;
                isAlertDialogActive = 0;
            }
        } catch (IllegalArgumentException ignored) {
            // The fields are kept, so the repeated call still finds the same dialog to cancel.
            isAlertDialogActive = 2;
            Log.e("", "IllegalArgumentException");
        }
    }

    /**
     * Sets only title and message; the button fields keep whatever hideAlertDialog left in them.
     */
    public void showAlertDialog(String alertDialogTitle, String alertDialogMessage) {
        hideAlertDialog();

        this.alertDialogTitle = alertDialogTitle;
        this.alertDialogMessage = alertDialogMessage;

        showAlertDialog();
    }

    /**
     * When no listener is passed, the one-button overloads install one that calls hideAlertDialog,
     * so pressing the button also clears the stored state and the reference.
     */
    public void showAlertDialog(String alertDialogTitle, String alertDialogMessage, String alertDialogBtn1) {
        hideAlertDialog();

        this.alertDialogTitle = alertDialogTitle;
        this.alertDialogMessage = alertDialogMessage;
        this.alertDialogBtn1 = alertDialogBtn1;
        this.alertDialogListener1 = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hideAlertDialog();
            }
        };

        showAlertDialog();
    }

    /**
     * Integer arguments are string resource ids, resolved with getString before they are stored,
     * so the private builder only ever sees strings.
     */
    public void showAlertDialog(String alertDialogTitle, int alertDialogMessageId, int alertDialogBtn1Id) {
        hideAlertDialog();

        this.alertDialogTitle = alertDialogTitle;
        this.alertDialogMessage = getString(alertDialogMessageId);
        this.alertDialogBtn1 = getString(alertDialogBtn1Id);
        this.alertDialogListener1 = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hideAlertDialog();
            }
        };

        showAlertDialog();
    }

    public void showAlertDialog(String alertDialogTitle, String alertDialogMessage, int alertDialogBtn1Id) {
        hideAlertDialog();

        this.alertDialogTitle = alertDialogTitle;
        this.alertDialogMessage = alertDialogMessage;
        this.alertDialogBtn1 = getString(alertDialogBtn1Id);
        this.alertDialogListener1 = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hideAlertDialog();
            }
        };

        showAlertDialog();
    }

    /**
     * A caller's listener replaces the default one. A button press dismisses rather than cancels
     * the dialog, so the cancel listener does not fire, and the fields and reference remain until
     * the next hideAlertDialog call or show overload.
     */
    public void showAlertDialog(String alertDialogTitle, String alertDialogMessage, String alertDialogBtn1, DialogInterface.OnClickListener alertDialogListener1) {
        hideAlertDialog();

        this.alertDialogTitle = alertDialogTitle;
        this.alertDialogMessage = alertDialogMessage;
        this.alertDialogBtn1 = alertDialogBtn1;
        this.alertDialogListener1 = alertDialogListener1;

        showAlertDialog();
    }

    public void showAlertDialog(int alertDialogTitleId, String alertDialogMessage, int alertDialogBtn1Id, DialogInterface.OnClickListener alertDialogListener1) {
        hideAlertDialog();

        this.alertDialogTitle = getString(alertDialogTitleId);
        this.alertDialogMessage = alertDialogMessage;
        this.alertDialogBtn1 = getString(alertDialogBtn1Id);
        this.alertDialogListener1 = alertDialogListener1;

        showAlertDialog();
    }

    public void showAlertDialog(int alertDialogTitleId, String alertDialogMessage, int alertDialogBtn1Id) {
        hideAlertDialog();

        this.alertDialogTitle = getString(alertDialogTitleId);
        this.alertDialogMessage = alertDialogMessage;
        this.alertDialogBtn1 = getString(alertDialogBtn1Id);
        this.alertDialogListener1 = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hideAlertDialog();
            }
        };

        showAlertDialog();
    }

    public void showAlertDialog(int alertDialogTitleId, int alertDialogMessageId, int alertDialogBtn1Id) {
        hideAlertDialog();

        this.alertDialogTitle = getString(alertDialogTitleId);
        this.alertDialogMessage = getString(alertDialogMessageId);
        this.alertDialogBtn1 = getString(alertDialogBtn1Id);
        this.alertDialogListener1 = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hideAlertDialog();
            }
        };

        showAlertDialog();
    }

    public void showAlertDialog(int alertDialogTitleId, int alertDialogMessageId) {
        hideAlertDialog();

        this.alertDialogTitle = getString(alertDialogTitleId);
        this.alertDialogMessage = getString(alertDialogMessageId);

        showAlertDialog();
    }

    public void showAlertDialog(String alertDialogTitle, int alertDialogMessageId) {
        hideAlertDialog();

        this.alertDialogTitle = alertDialogTitle;
        this.alertDialogMessage = getString(alertDialogMessageId);

        showAlertDialog();
    }

    public void showAlertDialog(int alertDialogTitleId, String alertDialogMessage) {
        hideAlertDialog();

        this.alertDialogTitle = getString(alertDialogTitleId);
        this.alertDialogMessage = alertDialogMessage;

        showAlertDialog();
    }

    public void showAlertDialog(int alertDialogTitleId, int alertDialogMessageId, int alertDialogBtn1Id, DialogInterface.OnClickListener alertDialogListener1) {
        hideAlertDialog();

        this.alertDialogTitle = getString(alertDialogTitleId);
        this.alertDialogMessage = getString(alertDialogMessageId);
        this.alertDialogBtn1 = getString(alertDialogBtn1Id);
        this.alertDialogListener1 = alertDialogListener1;

        showAlertDialog();
    }

    /**
     * The two-button forms also fill the negative button from label 2 and listener 2.
     */
    public void showAlertDialog(String alertDialogTitle, String alertDialogMessage, String alertDialogBtn1, DialogInterface.OnClickListener alertDialogListener1, String alertDialogBtn2, DialogInterface.OnClickListener alertDialogListener2) {
        hideAlertDialog();

        this.alertDialogTitle = alertDialogTitle;
        this.alertDialogMessage = alertDialogMessage;
        this.alertDialogBtn1 = alertDialogBtn1;
        this.alertDialogBtn2 = alertDialogBtn2;
        this.alertDialogListener1 = alertDialogListener1;
        this.alertDialogListener2 = alertDialogListener2;

        showAlertDialog();
    }

    public void showAlertDialog(int alertDialogTitleId, String alertDialogMessage, int alertDialogBtn1Id, DialogInterface.OnClickListener alertDialogListener1, int alertDialogBtn2Id, DialogInterface.OnClickListener alertDialogListener2) {
        hideAlertDialog();

        this.alertDialogTitle = getString(alertDialogTitleId);
        this.alertDialogMessage = alertDialogMessage;
        this.alertDialogBtn1 = getString(alertDialogBtn1Id);
        this.alertDialogBtn2 = getString(alertDialogBtn2Id);
        this.alertDialogListener1 = alertDialogListener1;
        this.alertDialogListener2 = alertDialogListener2;

        showAlertDialog();
    }

    public void showAlertDialog(int alertDialogTitleId, int alertDialogMessageId, int alertDialogBtn1Id, DialogInterface.OnClickListener alertDialogListener1, int alertDialogBtn2Id, DialogInterface.OnClickListener alertDialogListener2) {
        hideAlertDialog();

        this.alertDialogTitle = getString(alertDialogTitleId);
        this.alertDialogMessage = getString(alertDialogMessageId);
        this.alertDialogBtn1 = getString(alertDialogBtn1Id);
        this.alertDialogBtn2 = getString(alertDialogBtn2Id);
        this.alertDialogListener1 = alertDialogListener1;
        this.alertDialogListener2 = alertDialogListener2;

        showAlertDialog();
    }

    public void showAlertDialog(String alertDialogTitle, int alertDialogMessageId, int alertDialogBtn1Id, DialogInterface.OnClickListener alertDialogListener1, int alertDialogBtn2Id, DialogInterface.OnClickListener alertDialogListener2) {
        hideAlertDialog();

        this.alertDialogTitle = alertDialogTitle;
        this.alertDialogMessage = getString(alertDialogMessageId);
        this.alertDialogBtn1 = getString(alertDialogBtn1Id);
        this.alertDialogBtn2 = getString(alertDialogBtn2Id);
        this.alertDialogListener1 = alertDialogListener1;
        this.alertDialogListener2 = alertDialogListener2;

        showAlertDialog();
    }

    public void showAlertDialog(String alertDialogTitle, String alertDialogMessage, int alertDialogBtn1Id, DialogInterface.OnClickListener alertDialogListener1, int alertDialogBtn2Id, DialogInterface.OnClickListener alertDialogListener2) {
        hideAlertDialog();

        this.alertDialogTitle = alertDialogTitle;
        this.alertDialogMessage = alertDialogMessage;
        this.alertDialogBtn1 = getString(alertDialogBtn1Id);
        this.alertDialogBtn2 = getString(alertDialogBtn2Id);
        this.alertDialogListener1 = alertDialogListener1;
        this.alertDialogListener2 = alertDialogListener2;

        showAlertDialog();
    }

    /**
     * The three-button forms store a View.OnClickListener for the neutral button; the private
     * showAlertDialog attaches it only after the dialog is shown, when the Button exists.
     */
    public void showAlertDialog(int alertDialogTitleId, String alertDialogMessage, int alertDialogBtn1Id, DialogInterface.OnClickListener alertDialogListener1, int alertDialogBtn2Id, DialogInterface.OnClickListener alertDialogListener2, int alertDialogBtn3Id, View.OnClickListener alertDialogListener3) {
        hideAlertDialog();

        this.alertDialogTitle = getString(alertDialogTitleId);
        this.alertDialogMessage = alertDialogMessage;
        this.alertDialogBtn1 = getString(alertDialogBtn1Id);
        this.alertDialogBtn2 = getString(alertDialogBtn2Id);
        this.alertDialogBtn3 = getString(alertDialogBtn3Id);
        this.alertDialogListener1 = alertDialogListener1;
        this.alertDialogListener2 = alertDialogListener2;
        this.alertDialogListener3 = alertDialogListener3;

        showAlertDialog();
    }

    public void showAlertDialog(int alertDialogTitleId, int alertDialogMessageId, int alertDialogBtn1Id, DialogInterface.OnClickListener alertDialogListener1, int alertDialogBtn2Id, DialogInterface.OnClickListener alertDialogListener2, int alertDialogBtn3Id, View.OnClickListener alertDialogListener3) {
        hideAlertDialog();

        this.alertDialogTitle = getString(alertDialogTitleId);
        this.alertDialogMessage = getString(alertDialogMessageId);
        this.alertDialogBtn1 = getString(alertDialogBtn1Id);
        this.alertDialogBtn2 = getString(alertDialogBtn2Id);
        this.alertDialogBtn3 = getString(alertDialogBtn3Id);
        this.alertDialogListener1 = alertDialogListener1;
        this.alertDialogListener2 = alertDialogListener2;
        this.alertDialogListener3 = alertDialogListener3;

        showAlertDialog();
    }

    public void showAlertDialog(String alertDialogTitle, String alertDialogMessage, String alertDialogBtn1, DialogInterface.OnClickListener alertDialogListener1, String alertDialogBtn2, DialogInterface.OnClickListener alertDialogListener2, String alertDialogBtn3, View.OnClickListener alertDialogListener3) {
        hideAlertDialog();

        this.alertDialogTitle = alertDialogTitle;
        this.alertDialogMessage = alertDialogMessage;
        this.alertDialogBtn1 = alertDialogBtn1;
        this.alertDialogBtn2 = alertDialogBtn2;
        this.alertDialogBtn3 = alertDialogBtn3;
        this.alertDialogListener1 = alertDialogListener1;
        this.alertDialogListener2 = alertDialogListener2;
        this.alertDialogListener3 = alertDialogListener3;

        showAlertDialog();
    }

    public void showAlertDialog(String alertDialogTitle, int alertDialogMessageId, int alertDialogBtn1Id, DialogInterface.OnClickListener alertDialogListener1, int alertDialogBtn2Id, DialogInterface.OnClickListener alertDialogListener2, int alertDialogBtn3Id, View.OnClickListener alertDialogListener3) {
        hideAlertDialog();

        this.alertDialogTitle = alertDialogTitle;
        this.alertDialogMessage = getString(alertDialogMessageId);
        this.alertDialogBtn1 = getString(alertDialogBtn1Id);
        this.alertDialogBtn2 = getString(alertDialogBtn2Id);
        this.alertDialogBtn3 = getString(alertDialogBtn3Id);
        this.alertDialogListener1 = alertDialogListener1;
        this.alertDialogListener2 = alertDialogListener2;
        this.alertDialogListener3 = alertDialogListener3;

        showAlertDialog();
    }

    public void showAlertDialog(String alertDialogTitle, String alertDialogMessage, int alertDialogBtn1Id, DialogInterface.OnClickListener alertDialogListener1, int alertDialogBtn2Id, DialogInterface.OnClickListener alertDialogListener2, int alertDialogBtn3Id, View.OnClickListener alertDialogListener3) {
        hideAlertDialog();

        this.alertDialogTitle = alertDialogTitle;
        this.alertDialogMessage = alertDialogMessage;
        this.alertDialogBtn1 = getString(alertDialogBtn1Id);
        this.alertDialogBtn2 = getString(alertDialogBtn2Id);
        this.alertDialogBtn3 = getString(alertDialogBtn3Id);
        this.alertDialogListener1 = alertDialogListener1;
        this.alertDialogListener2 = alertDialogListener2;
        this.alertDialogListener3 = alertDialogListener3;

        showAlertDialog();
    }

    /**
     * Applies the value to the live dialog if one is held and stores it for later builds. Both the
     * normal path and the exception path store it, so a refused call on the live dialog still
     * affects the next dialog.
     */
    public void setAlertDialogCancelable(boolean cancelable) {
        try {
            if(alertDialog != null) alertDialog.setCancelable(cancelable);
            this.alertDialogCancelable = cancelable;
        } catch (IllegalArgumentException ignored) {
            this.alertDialogCancelable = cancelable;
        }
    }

    /**
     * Read only while a dialog is being shown, so the value affects the next showAlertDialog call,
     * not a dialog already on screen.
     */
    public void setAlertDialogTextCenter(boolean alertDialogTextCenter) {
        this.alertDialogTextCenter = alertDialogTextCenter;
    }

    /**
     * Builds and shows a dialog from the stored fields. If the window rejects it with
     * IllegalArgumentException or BadTokenException, flag 1 makes onResume rebuild it from the
     * same fields until one is shown.
     */
    private void showAlertDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);

            // Html.fromHtml lets the message carry markup such as links, which the
            // LinkMovementMethod set after show makes clickable; a plain message like "Saved"
            // passes through as text.
            builder.setMessage(Html.fromHtml(alertDialogMessage));
            builder.setTitle(alertDialogTitle);
            builder.setPositiveButton(alertDialogBtn1, alertDialogListener1);
            builder.setNegativeButton(alertDialogBtn2, alertDialogListener2);
            if(!TextUtils.isEmpty(alertDialogBtn3)) builder.setNeutralButton(alertDialogBtn3, null);
            builder.setCancelable(alertDialogCancelable);

            final AlertDialog d = builder.create();
            // The reference is stored before show(), so if show() throws, the rejected dialog is
            // still held and hideAlertDialog can cancel it.
            alertDialog = d;
            // Cancelling the dialog, when it is cancelable, also clears the stored state through
            // hideAlertDialog(), unless a newer dialog has already replaced it.
            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) { if (dialog == alertDialog) hideAlertDialog(); }
            });
            // The neutral button gets its own listener so that clicking it does not dismiss the dialog
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {
                    try {
                        // Runs once the dialog's views exist; a null alertDialogListener3 leaves
                        // the neutral button with no click handler of its own.
                        d.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(alertDialogListener3);
                    } catch (Throwable ignored) {}
                }
            });
            // show() is where the window can reject the dialog; the pending flag is cleared only
            // after it returns.
            alertDialog.show();
            isAlertDialogActive = 0;
            // The message TextView exists only after show(), so its gravity and movement method
            // are set afterwards.
            if(alertDialogTextCenter) ((TextView)alertDialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
            ((TextView)alertDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        } catch (IllegalArgumentException | WindowManager.BadTokenException ignored) { isAlertDialogActive = 1; }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Replays a dialog action that failed earlier every time the window regains focus.
        if(hasFocus && isAlertDialogActive == 1) showAlertDialog();
        else if(hasFocus && isAlertDialogActive == 2) hideAlertDialog();
    }
}
