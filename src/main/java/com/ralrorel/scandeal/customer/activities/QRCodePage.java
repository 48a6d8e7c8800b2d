/*
 * Runs one QR-code payment screen inside a view supplied by the caller. It either asks the server
 * for a fresh code (plain, or for a given automat id) and polls until that code is paid, or starts
 * straight from payment data. Once paid, it swaps to a payment-done panel, plays a sound, and
 * offers tringelt and feedback sub-panels. The static position and state fields record which panel
 * and phase are showing, and onBackPressed reads them to step back one panel or close the page.
 * The static v_codePaid flag controls the polling loop: clearing it starts polling, and setting it
 * makes pending checks and late responses return early.
 */
package com.ralrorel.scandeal.customer.activities;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.ralrorel.scandeal.R;
import com.ralrorel.scandeal.helpers.ApiResponseHandler;
import com.ralrorel.scandeal.helpers.ApiRestClient;
import com.ralrorel.scandeal.helpers.AppPreferences;
import com.ralrorel.scandeal.helpers.LevelPage;
import com.ralrorel.scandeal.helpers.QrBitmapEncoder;
import com.ralrorel.scandeal.helpers.RequestParams;
import com.ralrorel.scandeal.helpers.ScandealAnimator;
import com.ralrorel.scandeal.helpers.ScandealFormater;
import com.ralrorel.scandeal.models.NewBranchesModel;

import org.json.JSONException;
import org.json.JSONObject;

public class QRCodePage {

    /**
     * Parsed from "price" with the comma replaced by a dot. It stays null until showPaymentInfo
     * runs, and the tringelt panel multiplies by it.
     */
    private Float v_amount;
    /**
     * Code string from newQr/newQrAutomat, or from "qr_code" in payment data. It is sent as "qr"
     * with checkQr, feedback and processTringelt.
     */
    private String v_qr;
    private View view;


    private AppPreferences preferences;
    private View layout_PaymentDone, layout_main, feedback_layout, tringelt_layout;
    private TextView textView_CreditsPaid, textView_CreditsRemaining_value, textView_CreditsRemaining, textView_AmountPaid, textView_TransactionName;
    private Button btn_ButtonTringelt, btn_feedback;
    /**
     * Tringelt percentage currently shown, kept within 0..100 by recalculateTringelt and stored in
     * preferences on confirm.
     */
    private int v_percent;
    /**
     * position is 0 for the main or payment-done panel, 1 for the tringelt panel and 2 for the
     * feedback panel. state is 1 after init and 2 once payment info is shown. Both are static, so
     * every instance shares them.
     */
    public static int position, state;
    private TextView m_textView_in_credit;
    private TextView m_textView_in_percentage;
    /**
     * Created only when checkQr answers timed_out, so it is null before the first retry; hence the
     * null checks before removeCallbacks.
     */
    private Handler handler;

    /**
     * Starts true, so no poll runs until showQr(JSONObject) clears it. Every final poll outcome
     * and every close sets it back to true.
     */
    private static boolean v_codePaid = true;
    /**
     * init must run before any request so the views and listeners are bound when a response
     * arrives.
     */
    public QRCodePage(View view) {
        this.view = view;
        init();
        showQr();
    }

    /**
     * Requests a code tied to the given id; closing this page also presses home.
     */
    public QRCodePage(View view, String number) {
        this.view = view;
        init();
        showQrAutomat(number);
        pressHomeOnClose = true;
    }

    /**
     * Skips the QR phase entirely; v_qr is set only if the data carries qr_code.
     */
    public QRCodePage(View view, JSONObject object) {
        this.view = view;
        init();
        pressHomeOnClose = true;
        showPaymentInfo(object);
    }


    /**
     * A queued poll still runs but returns at once, and any response already in flight is ignored.
     */
    public static void stop() {
        v_codePaid = true;
    }

    // 0 = no feedback chosen, 1 = negative, 2 = positive
    private int positive = 0;

    private boolean pressHomeOnClose = false;


    /**
     * Steps back one level: from tringelt (1) or feedback (2) to the payment-done panel, otherwise
     * closes the whole page.
     */
    public void onBackPressed() {
        if (position == 1) {
            position = 0;

            layout_PaymentDone.setVisibility(View.VISIBLE);
            tringelt_layout.setVisibility(View.GONE);
            MainActivity.level_page = LevelPage.QRCode;
        }
        else if (position == 2) {
            position = 0;
            ScandealAnimator.flipPageBack(layout_PaymentDone, feedback_layout);
            MainActivity.level_page = LevelPage.QRCode;
        }
        else {
            // Set first so a poll or response arriving during the close animation does nothing.
            v_codePaid = true;

            if (handler != null) {
                handler.removeCallbacks(postDelayed);
            }
            ApiRestClient.cancelRequests(MainActivity.activity);
            ObjectAnimator animator = null;
            // After payment (state 2) the page fades out; before it, the layout turns 90° about
            // the Y axis so it ends edge-on.
            if (state == 2) {
                animator = ObjectAnimator.ofFloat(view.findViewById(R.id.qr_code_layout), View.ALPHA, 1f, 0f);
            } else {
                animator = ObjectAnimator.ofFloat(view.findViewById(R.id.qr_code_layout), View.ROTATION_Y, 0f, 90f);
            }


            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {

                    if (state == 2) {
                        view.findViewById(R.id.qr_code_layout).setVisibility(View.GONE);
                    }

                    // popBackStack can throw IllegalStateException, for example once the activity
                    // state is saved; pressing home is the fallback exit.
                    try { MainActivity.activity.getFragmentManager().popBackStack(); }
                    catch (IllegalStateException e) { MainActivity.activity.pressButton(LevelPage.Home); }
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });

            animator.setDuration(300);
            animator.start();

            // With pressHomeOnClose set, home is pressed at once, without waiting for the 300 ms
            // animation to end.
            if (pressHomeOnClose) {
                MainActivity.activity.pressButton(LevelPage.Home);
            }
        }
    }

    private void init() {
        // Each new page starts in the QR phase, resetting the shared static state.
        state = 1;

        layout_main = view.findViewById(R.id.qr_code_layout_main);
        layout_PaymentDone = view.findViewById(R.id.qr_code_layout_payment_done);


        textView_CreditsPaid = view.findViewById(R.id.qr_code_label_cost);
        textView_CreditsRemaining_value = view.findViewById(R.id.qr_code_label_credits_remaining);
        btn_ButtonTringelt = view.findViewById(R.id.qr_code_btn_Tringelt);
        btn_feedback = view.findViewById(R.id.feedback_send);

        textView_AmountPaid = view.findViewById(R.id.qr_code_label_CreditsPaid);
        textView_CreditsRemaining = view.findViewById(R.id.qr_code_label_CreditsRemaining);
        textView_TransactionName = view.findViewById(R.id.qr_code_label_payment_done);
        feedback_layout = view.findViewById(R.id.feedback_layout);
        tringelt_layout = view.findViewById(R.id.code_layout_tringelt);



        btn_feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedback();
            }
        });

        btn_ButtonTringelt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTringelt();
            }
        });

        view.findViewById(R.id.btn_show_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                position = 2;
                ScandealAnimator.flipPage(feedback_layout, layout_PaymentDone);
            }
        });

        // Tapping the code closes the page; with position 0 this takes the full close branch.
        view.findViewById(R.id.qr_code_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        view.findViewById(R.id.feedback_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setPositive(true);
            }
        });

        view.findViewById(R.id.feedback_yes_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setPositive(true);
            }
        });

        view.findViewById(R.id.feedback_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setPositive(false);
            }
        });

        view.findViewById(R.id.feedback_no_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setPositive(false);
            }
        });
    }

    /**
     * Marks one of the two choices by swapping their images, records 2 for yes or 1 for no, and
     * enables the send button.
     */
    private void setPositive(boolean p) {
        if (p) {
            ((ImageView) view.findViewById(R.id.feedback_yes_btn)).setImageResource(R.drawable.ok_button);
            ((ImageView) view.findViewById(R.id.feedback_no_btn)).setImageResource(R.drawable.check_button);
            positive = 2;
        }
        else {
            ((ImageView) view.findViewById(R.id.feedback_yes_btn)).setImageResource(R.drawable.check_button);
            ((ImageView) view.findViewById(R.id.feedback_no_btn)).setImageResource(R.drawable.ok_button);
            positive = 1;
        }
        btn_feedback.setBackgroundResource(R.drawable.scandeal_button_pokladna);
        btn_feedback.setTextColor(0xff016361);
        btn_feedback.setEnabled(true);
    }

    /**
     * Does nothing until a choice is made. positive - 1 sends 0 for no and 1 for yes. On success
     * or error, position is reset to 0 first, so onBackPressed closes the whole page rather than
     * flipping back.
     */
    void sendFeedback() {
        if (positive > 0) {
            String text = ((TextView) view.findViewById(R.id.feedback_text)).getText().toString();

            RequestParams params = new RequestParams();
            params.put("note", text);
            params.put("qr", v_qr);
            params.put("positive", positive - 1);

            ApiRestClient.post(MainActivity.activity, "feedback", params, new ApiResponseHandler(MainActivity.activity) {
                @Override
                public void requestSuccess(JSONObject data) {
                    position = 0;
                    onBackPressed();
                }

                @Override
                public void requestErrorMessage(String message) {
                    super.requestErrorMessage(message);
                    position = 0;
                    onBackPressed();
                }
            });
        }
    }

    /**
     * Posts with no parameters; an error message closes the page after the default handling shows
     * it.
     */
    private void showQr() {
        ApiRestClient.post(MainActivity.activity, "newQr", null, new ApiResponseHandler(MainActivity.activity) {
            @Override
            public void requestSuccess(JSONObject data) {
                showQr(data);
            }

            @Override
            public void requestErrorMessage(String message) {
                super.requestErrorMessage(message);
                onBackPressed();
            }
        });
    }

    /**
     * No error override here, so a failure gets only the default handling and the page stays open.
     */
    private void showQrAutomat(String id) {
        RequestParams params = new RequestParams();
        params.put("id", id);
        ApiRestClient.post(MainActivity.activity, "newQrAutomat", params, new ApiResponseHandler(MainActivity.activity) {
            @Override
            public void requestSuccess(JSONObject data) {
                showQr(data);
            }
        });
    }

    private void showQr(JSONObject data) {
        try {

            v_qr = data.getString("code");
            // Seconds are scaled to milliseconds for the formatter, e.g. 60 becomes 60000.
            long until = data.getLong("valid_until") * 1000;

            ImageView image = view.findViewById(R.id.qr_code_image);
            try {
                QrBitmapEncoder encoder = new QrBitmapEncoder();
                // 500×500 bitmap. On WriterException the image stays empty, but the labels are
                // still shown and polling still starts.
                image.setImageBitmap(encoder.encodeAsBitmap(v_qr, 500, 500));
                zoomIn(image);
            } catch (WriterException e) {
                e.printStackTrace();
            }


            TextView text = view.findViewById(R.id.qr_code_label_valid_until);
            text.setText(ScandealFormater.longStringFormat(MainActivity.activity, until));
            text.setVisibility(View.VISIBLE);
            view.findViewById(R.id.qr_code_label1).setVisibility(View.VISIBLE);

            // Clearing the flag and calling checkCodePaid starts the poll loop.
            v_codePaid = false;
            checkCodePaid();

        } catch (JSONException e) {
            Log.e("JSON", e.getMessage());
        }
    }

    /**
     * Scales the view from 0 to 0.8 on both axes together over 400 ms. It is made visible only
     * when the animation starts, so it never flashes at full size.
     */
    private void zoomIn(final View view) {
        ObjectAnimator a1 = ObjectAnimator.ofFloat(view, View.SCALE_X, 0, 0.8f);
        ObjectAnimator a2 = ObjectAnimator.ofFloat(view, View.SCALE_Y, 0, 0.8f);

        a1.setDuration(400);
        a2.setDuration(400);

        AnimatorSet set = new AnimatorSet();
        set.play(a1).with(a2);

        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        set.start();
    }

    /**
     * One poll of the server for this code. Success shows payment info, timed_out schedules the
     * next poll, and any other outcome ends polling.
     */
    private void checkCodePaid() {
        if (v_codePaid) {
            return;
        }

        RequestParams params = new RequestParams();
        params.put("qr", v_qr);

        ApiRestClient.post(MainActivity.activity, "checkQr", params, new ApiResponseHandler(MainActivity.activity, false) {
            @Override
            public void requestSuccess(JSONObject data) {
                // Re-checked because a back press or stop() may have set the flag while this
                // request was in flight.
                if (v_codePaid) {
                    return;
                }

                v_codePaid = true;
                if (handler != null) {
                    handler.removeCallbacks(postDelayed);
                }
                showPaymentInfo(data);
            }

            @Override
            public void requestError(JSONObject data) {
                if (v_codePaid) {
                    return;
                }

                try {
                    // The payer has no account: polling stops and a dialog offers to open the
                    // add-account page for the company in the response.
                    if (data.getString("error_status").trim().equals("no_account")) {
                        v_codePaid = true;
                        if (handler != null) {
                            handler.removeCallbacks(postDelayed);
                        }
                        MainActivity.activity.showAlertDialog(R.string.app_name, data.getString("message"), R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            MainActivity.activity.hideAlertDialog();
                                            MainActivity.activity.showAddAccountPageFromSale(NewBranchesModel.NewMapBranchesModel(data.getJSONObject("company")));
                                        } catch (JSONException e) {
                                            Log.e("JSON", e.getMessage());
                                        }
                                    }
                                }, R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MainActivity.activity.hideAlertDialog();
                            }
                        });
                    } else if (data.getString("error_status").equals("timed_out")) {
                        // not paid yet, poll again later
                        handler = new Handler();
                        handler.postDelayed(postDelayed, 4000);
                    } else {

                        // Any other error status ends polling, shows the server message and closes
                        // the page.
                        v_codePaid = true;
                        if (handler != null) {
                            handler.removeCallbacks(postDelayed);
                        }
                        MainActivity.activity.showAlertDialog(R.string.app_name, data.getString("message"), R.string.ok);
                        onBackPressed();
                    }
                }
                catch (JSONException e) {
                    // An error body without the expected keys stops polling silently, leaving the
                    // page open.
                    v_codePaid = true;
                    if (handler != null) {
                        handler.removeCallbacks(postDelayed);
                    }
                    Log.e("JSON", e.getMessage());
                }
            }
        });
    }

    /**
     * Shared runnable so removeCallbacks can cancel exactly the pending retry.
     */
    private Runnable postDelayed = new Runnable() {
        @Override
        public void run() {
            checkCodePaid();
        }
    };

    // A sound's player is released once it has played.
    private final MediaPlayer.OnCompletionListener releaseSound = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            mp.release();
        }
    };

    /**
     * Sets state 2 so a later close fades rather than rotates. A missing required key aborts at
     * that point, leaving later labels unset and playing no sound.
     */
    public void showPaymentInfo(JSONObject data) {
        state = 2;
        layout_main.setVisibility(View.GONE);
        layout_PaymentDone.setVisibility(View.VISIBLE);

        try {
            String paid = data.getString("price");
            String remaining = data.getString("acc_remaining");
            textView_CreditsPaid.setText(paid);
            textView_CreditsRemaining_value.setText(remaining);
            try {
                // Optional key: when absent, the code from the QR phase is kept.
                v_qr = data.getString("qr_code");

            }catch (JSONException e) {}
            // e.g. "12,50" becomes 12.5f.
            v_amount = Float.valueOf(data.getString("price").replace(",", "."));
            textView_AmountPaid.setText(data.getString("paid_text"));
            textView_CreditsRemaining.setText(data.getString("remaining_text"));
            textView_TransactionName.setText(data.getString("title_text"));

            String qr_usage = data.getString("qr_usage");
            boolean show_tringelt= data.getBoolean("show_tringelt");
            // Only ever made visible here; a confirmed tringelt hides it again.
            if (show_tringelt) {
                btn_ButtonTringelt.setVisibility(View.VISIBLE);
            }
            MediaPlayer mp = null;
            // "payment" plays the cash sound; any other usage plays the coins sound.
            if (qr_usage.equals("payment")) {
                mp = MediaPlayer.create(MainActivity.activity.getApplicationContext(), R.raw.cash);
            } else {
                mp = MediaPlayer.create(MainActivity.activity.getApplicationContext(), R.raw.coins);
            }
            mp.setOnCompletionListener(releaseSound);
            mp.start();

        } catch (JSONException e) {
            Log.e("JSON", e.getMessage());
        }
    }

    /**
     * Shows the tringelt panel and sets position 1 so back returns to payment-done. Listeners are
     * bound again each time it opens.
     */
    private void showTringelt() {
        position = 1;

        layout_PaymentDone.setVisibility(View.GONE);
        tringelt_layout.setVisibility(View.VISIBLE);

        preferences = AppPreferences.getInstance();
        TextView textView_credit;

        textView_credit = ((TextView) view.findViewById(R.id.qr_code_tringelt_lable_credit));
        m_textView_in_credit = ((TextView) view.findViewById(R.id.qr_code_tringelt_lable_in_credit));
        m_textView_in_percentage = ((TextView) view.findViewById(R.id.qr_code_tringelt_lable_in_percentage));

        SeekBar sb = view.findViewById(R.id.qr_code_tringelt_seekbar);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                recalculateTringelt(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        Button button_action = view.findViewById(R.id.qr_code_btn_Tringelt_confirm);
        button_action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chosen percent is saved before the request, so it becomes the default next
                // time even if the request fails.
                preferences.setInt("tringeltPercent",v_percent);

                RequestParams params = new RequestParams();
                params.put("qr", v_qr);
                // Sends the shown amount with a comma turned into a dot, e.g. "1,25" becomes
                // "1.25", since the format may use a comma.
                params.put("amount", m_textView_in_credit.getText().toString().replace(",", "."));

                ApiRestClient.post(MainActivity.activity, "processTringelt", params, new ApiResponseHandler(MainActivity.activity) {
                    @Override
                    public void requestSuccess(JSONObject data) {
                        super.requestSuccess(data);
                        MediaPlayer mp = MediaPlayer.create(MainActivity.activity, R.raw.tringelt);
                        mp.setOnCompletionListener(releaseSound);
                        mp.start();

                        layout_PaymentDone.setVisibility(View.VISIBLE);
                        tringelt_layout.setVisibility(View.GONE);
                        btn_ButtonTringelt.setVisibility(View.INVISIBLE);

                        // Back now takes the full close branch again.
                        position = 0;
                    }
                });
            }
        });


        // recalculateTringelt is called directly because setProgress notifies the listener only
        // when the value actually changes.
        v_percent = preferences.getInt("tringeltPercent");
        m_textView_in_percentage.setText(v_percent + "");
        textView_credit.setText(String.format("%.2f", v_amount));
        recalculateTringelt(v_percent);
        sb.setProgress(v_percent);


    }

    /**
     * Turns a percentage into an amount of v_amount, e.g. 10 of 25.00 gives "2.50". Values below 0
     * are set to 0; values above 100 set the label to 100 and return before the amount is
     * recomputed.
     */
    private void recalculateTringelt(int percentage) {

        v_percent = percentage;
        if (v_percent > 100) {
            m_textView_in_percentage.setText("100");
            v_percent = 100;
            return;
        }
        if (v_percent < 0) {
            v_percent = 0;
            m_textView_in_percentage.setText("0");
        }
        float tringelt = 0f;
        // At 0 the multiply is skipped and "0.00" is shown.
        if (v_percent > 0) {
            tringelt = v_amount * ((float) v_percent / 100f);
        }
        m_textView_in_credit.setText(String.format("%.2f", tringelt));
        m_textView_in_percentage.setText(v_percent + "");
    }
}
