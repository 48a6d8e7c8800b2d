/*
 * Shows one sale reservation as a card that flips between the sale picture and a QR code of the
 * reservation hash, and asks the server whether that code was redeemed while the QR side is up.
 * setModel fills the card; a tap on the picture encodes the QR in showQr and starts rotateImage,
 * whose forward flip ends by setting codePaid to false and calling checkCodePaid, which repeats
 * through a shared Handler on timed-out replies. rotatedBack turns the card back, stops the
 * polling and restores the button that loads the branch list, which
 * getListOfBranchesForSaleReservation shows on SalePage. flag_animation, isAnimated and direction
 * keep flips from overlapping and tell each step which side is up, while codePaid, handler and
 * count are static and so shared by every card.
 */
package com.ralrorel.scandeal.customer.activities;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.WriterException;
import com.ralrorel.scandeal.R;
import com.ralrorel.scandeal.customer.adapters.BranchAdapter;
import com.ralrorel.scandeal.customer.components.CompanyImage;
import com.ralrorel.scandeal.customer.components.ReservationImage;
import com.ralrorel.scandeal.helpers.ApiResponseHandler;
import com.ralrorel.scandeal.helpers.ApiRestClient;
import com.ralrorel.scandeal.helpers.LevelPage;
import com.ralrorel.scandeal.helpers.QrBitmapEncoder;
import com.ralrorel.scandeal.helpers.RequestParams;
import com.ralrorel.scandeal.helpers.ScandealAnimator;
import com.ralrorel.scandeal.helpers.ScandealFormater;
import com.ralrorel.scandeal.helpers.SocialHellper;
import com.ralrorel.scandeal.location.LocationManagerService;
import com.ralrorel.scandeal.models.BranchModel;
import com.ralrorel.scandeal.models.SaleModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A FrameLayout whose only child is the inflated sale layout; it reads MainActivity.activity for
 * the screen ratio, strings, dialogs and navigation, so that activity must exist before any card
 * is built.
 */
public class SalesPageFragment extends FrameLayout {
    /**
     * Inflated layout added as the only child; every widget lookup goes through it rather than
     * through this FrameLayout.
     */
    private View view;
    private ImageView qrimage;
    /**
     * Starts as an empty SaleModel so listeners have an object before setModel replaces it.
     */
    private SaleModel model = new SaleModel();
    /**
     * True when the next rotateImage call turns the card toward the QR code; the forward flip sets
     * it false and the back flip sets it true again.
     */
    private boolean flag_animation = true;
    /**
     * True while a flip's AnimatorSet runs; rotateImage ignores taps while it is set.
     */
    private boolean isAnimated = false;
    /**
     * True from the start of a forward flip until rotatedBack; showText(false) and requestError
     * use it to know the QR side is up.
     */
    private boolean direction = false;
    /**
     * Screen ratio copied once at construction; below 1.4 the compact layout is used, where the
     * validity text lives in a dialog instead of in sale_date.
     */
    private double ratio = 0;
    /**
     * Static, so shared by all cards: false only while a shown QR awaits redemption, and
     * checkCodePaid stops polling once it is true again.
     */
    public static boolean codePaid = true;
    /**
     * Created lazily on the first timed_out reply and then shared by all cards to schedule
     * postDelayed.
     */
    private static Handler handler;
    /**
     * Number of poll requests sent since the last showQr, shared by all cards.
     */
    private static int count = 0;

    /**
     * Each constructor builds the card at once, so MainActivity.activity must already be set when
     * the view is created.
     */
    public SalesPageFragment(Context context) {
        super(context);
        initView();
    }

    public SalesPageFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SalesPageFragment(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * Inflates the layout that fits the ratio, wires the picture, QR and main button, and adds the
     * layout as this view's child. A ratio of exactly 1.4 takes the standard layout here but fails
     * the ratio > 1.4 checks in rotateImage and rotatedBack, so sale_date then gets neither the
     * fades nor the description.
     */
    private void initView() {
        ratio = MainActivity.activity.ratio;
        if (ratio < 1.4) {
            view = inflate(getContext(), R.layout.fragment_sale_1_3, null);

        } else {
            view = inflate(getContext(), R.layout.fragment_sale, null);
        }

        qrimage = view.findViewById(R.id.sale_qrimage);


        view.findViewById(R.id.sale_image).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showQr();
            }
        });
        // Tapping the QR calls rotateImage, which flips back because the forward flip left
        // flag_animation false.
        view.findViewById(R.id.sale_qrimage).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                rotateImage();
            }
        });

        // Initial binding; the forward flip replaces it with the cancel dialog and rotatedBack
        // restores it.
        view.findViewById(R.id.sale_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                getListOfBranchesForSaleReservation();

            }
        });
        addView(view);
    }

    /**
     * Copies the sale into the picture, name, credits, validity text and share button. All steps
     * run inside one catch of Throwable, so a step that throws, such as one on null share data,
     * silently leaves the widgets after it unfilled.
     */
    public void setModel(final SaleModel model) {
        try {

            this.model = model;
            ((ReservationImage) view.findViewById(R.id.sale_image)).setImageUrl(model.getFoto());
            ((ReservationImage) view.findViewById(R.id.sale_image)).setState(model.getState());
            ((TextView) view.findViewById(R.id.sale_name)).setText(model.getName());
            // An amount of exactly 0 hides both the credit value and its label; any other value,
            // including a negative one, is formatted and shown.
            if (model.getAmount() == 0) {
                view.findViewById(R.id.sale_credits).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.sale_info_label1).setVisibility(View.INVISIBLE);

            } else {
                ((TextView) view.findViewById(R.id.sale_credits)).setText(ScandealFormater.formatDouble(model.getAmount()));
                view.findViewById(R.id.sale_credits).setVisibility(View.VISIBLE);
                view.findViewById(R.id.sale_info_label1).setVisibility(View.VISIBLE);
            }
            // Builds three lines: the heading, the begin label with its date, and the end label
            // with its date, both dates colored with zlta.
            String label = MainActivity.activity.getString(R.string.platnost) + "\n";
            String labelOd = MainActivity.activity.getString(R.string.platnost_od);
            final String platness_od = model.getDuration_begin();
            final String platness_do = model.getDuration_end();
            String labelDo = "\n" + MainActivity.activity.getString(R.string.platnost_do);
            SpannableStringBuilder text = new SpannableStringBuilder();
            text.append(label).append(labelOd).append(platness_od + labelDo + platness_do);
            // Span offsets follow the appended pieces. With label + labelOd of 12 characters and
            // platness_od of 10, the first span covers [12, 22). A null begin date throws at
            // platness_od.length().
            text.setSpan(new ForegroundColorSpan(MainActivity.activity.getResources().getColor(R.color.zlta)), (label + labelOd).length(), (label + labelOd).length() + platness_od.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new ForegroundColorSpan(MainActivity.activity.getResources().getColor(R.color.zlta)), (label + labelOd + platness_od + labelDo).length(), (label + labelOd + platness_od + labelDo + platness_do).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // On the compact layout a tap on sale_detail opens a dialog with the description and
            // the validity text; joining the builder into a String drops its color spans, so the
            // dialog shows the dates uncolored.
            if (ratio < 1.4) {
                view.findViewById(R.id.sale_detail).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.activity);


                        dialogBuilder.setMessage(model.getDescription() + "\n\n" + text);
                        dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();
                            }
                        });
                        AlertDialog alertDialog = dialogBuilder.create();
                        alertDialog.show();

                        // Centers the dialog message; a failed lookup is ignored so the dialog
                        // still shows.
                        try {
                            ((TextView) alertDialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
                        } catch (IllegalArgumentException | NullPointerException ignore) {
                            //ignore exception
                        }
                    }
                });
            } else {


                ((TextView) view.findViewById(R.id.sale_date)).setText(text);
            }
            // The share button is shown only when the share data is non-empty; a null value throws
            // into the outer catch.
            if (!(model.getShareData().equals(""))) {
                view.findViewById(R.id.sale_share_button).setVisibility(View.VISIBLE);
                view.findViewById(R.id.sale_share_button).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SocialHellper.Share(model.getShareSubject(), model.getShareData());
                    }
                });
            } else {
                view.findViewById(R.id.sale_share_button).setVisibility(View.INVISIBLE);
            }
        } catch (Throwable ignore) {
        }

    }

    /**
     * Posts cancelReservation with the reservation id and, when the handler's onFinish runs, calls
     * pressButton with LevelPage.Sale; it is reached only from the confirm dialog that the forward
     * flip binds.
     */
    private void CancelReservation(int id) {
        RequestParams params = new RequestParams();
        params.put("id_sale_reservation", "" + id);

        ApiRestClient.post(MainActivity.activity, "cancelReservation", params, new ApiResponseHandler(MainActivity.activity) {
            @Override
            public void onFinish() {
                super.onFinish();
                MainActivity.activity.pressButton(LevelPage.Sale);


            }
        });

    }

    /**
     * Draws model.getHash() as a 500 by 500 QR bitmap into qrimage, starts the flip and resets the
     * shared poll counter before the flip ends, so polling starts from 0. If encoding throws
     * WriterException, the trace is printed and the card does not flip.
     */
    public void showQr() {
        try {
            QrBitmapEncoder qr = new QrBitmapEncoder();
            qrimage.setImageBitmap(qr.encodeAsBitmap(model.getHash(), 500, 500));
            rotateImage();
            count = 0;

        } catch (WriterException ignore) {
            ignore.printStackTrace();

        }
    }

    /**
     * Starts a forward flip when flag_animation is true and otherwise delegates to rotatedBack;
     * does nothing while a flip runs.
     */
    private void rotateImage() {


        if (!isAnimated) {

            if (flag_animation) {

                direction = true;

                // First half: the picture turns edge-on (0 to 90 degrees); at its end the QR is
                // made visible and the button becomes the cancel action.
                final ObjectAnimator anim1 = ObjectAnimator.ofFloat(view.findViewById(R.id.sale_image), View.ROTATION_Y, 0, 90);
                anim1.setDuration(150);
                anim1.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        qrimage.setVisibility(VISIBLE);
                        ((ImageView) view.findViewById(R.id.sale_button_image)).setImageResource(R.drawable.ic_menu_storno);
                        ((TextView) view.findViewById(R.id.sale_button_text)).setText(getResources().getString(R.string.cancel_reservation));
                        if (model != null) {
                            // On the wide layout sale_date switches to the description while it is
                            // faded out.
                            if (ratio > 1.4) {

                                ((TextView) view.findViewById(R.id.sale_date)).setText(model.getDescription());
                            }
                            // Rebinds the button so a tap asks for confirmation before
                            // CancelReservation.
                            view.findViewById(R.id.sale_button).setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {


                                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.activity);

                                    dialogBuilder.setMessage(R.string.cancel_reservation_msg);
                                    dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            CancelReservation(model.getId());

                                        }
                                    });
                                    dialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    AlertDialog alertDialog = dialogBuilder.create();
                                    alertDialog.show();

                                }
                            });
                        }

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        isAnimated = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

                // Second half: the QR starts edge-on at 270 degrees and turns to 360, face-on,
                // after the picture reaches 90.
                ObjectAnimator anim2 = ObjectAnimator.ofFloat(view.findViewById(R.id.sale_qrimage), View.ROTATION_Y, 270, 360);
                anim2.setDuration(150);
                AnimatorSet as = new AnimatorSet();

                // On the wide layout sale_date fades out with the first half and back in with the
                // second, hiding the text swap made in anim1's end listener.
                if (ratio > 1.4) {


                    ObjectAnimator anim3 = ObjectAnimator.ofFloat(view.findViewById(R.id.sale_date), View.ALPHA, 0, 1);
                    ObjectAnimator anim4 = ObjectAnimator.ofFloat(view.findViewById(R.id.sale_date), View.ALPHA, 1, 0);
                    as.play(anim2).with(anim3);
                    as.play(anim1).with(anim4);

                }


                // Orders the halves; with the wide-layout with() calls this chains turn-away plus
                // fade-out, then turn-in plus fade-in.
                as.play(anim1).before(anim2);

                AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
                as.setInterpolator(interpolator);
                as.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        isAnimated = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        flag_animation = false;
                        isAnimated = false;
                        // Once the QR is fully shown, codePaid false lets checkCodePaid send its
                        // first request.
                        codePaid = false;
                        checkCodePaid();

                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        // A cancelled forward flip still marks the card as turned, so the next tap
                        // flips back.
                        flag_animation = false;
                        isAnimated = false;


                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
                // AnimatorSet.setDuration applies to every child, so each half runs 250 ms rather
                // than the 150 ms set above, and a full forward flip takes about 500 ms.
                as.setDuration(250);
                as.start();


            } else {

                rotatedBack();
            }
        }

    }

    /**
     * Turns the QR away and the picture back, cancels a scheduled poll and, by setting codePaid
     * true, makes the next checkCodePaid call skip its request. It does not check isAnimated, so
     * showText and checkCodePaid start it whatever the current flip state.
     */
    private void rotatedBack() {

        direction = false;
        codePaid = true;
        // Removes a pending timed_out retry so the card does not poll after turning back.
        if (handler != null) {
            handler.removeCallbacks(postDelayed);
        }
        final ObjectAnimator anim1 = ObjectAnimator.ofFloat(view.findViewById(R.id.sale_image), View.ROTATION_Y, 90, 0);
        anim1.setDuration(250);

        // Reverse of the forward flip: QR from 360 to 270, then picture from 90 to 0; the set's
        // 250 ms again replaces both durations.
        final ObjectAnimator anim2 = ObjectAnimator.ofFloat(qrimage, View.ROTATION_Y, 360, 270);
        anim2.setDuration(250);
        AnimatorSet as = new AnimatorSet();
        if (ratio > 1.4) {

            ObjectAnimator anim3 = ObjectAnimator.ofFloat(view.findViewById(R.id.sale_date), View.ALPHA, 1, 0);
            ObjectAnimator anim4 = ObjectAnimator.ofFloat(view.findViewById(R.id.sale_date), View.ALPHA, 0, 1);
            as.play(anim2).with(anim3);
            as.play(anim1).with(anim4);

        }
        // After the QR half, the button label and action go back to the branch list, and on the
        // wide layout sale_date gets the validity text instead of the description.
        anim2.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {

                ((ImageView) view.findViewById(R.id.sale_button_image)).setImageResource(R.drawable.in_branches);
                ((TextView) view.findViewById(R.id.sale_button_text)).setText(getResources().getString(R.string.accounts_in_branches));
                if (model != null) {

                    // Same three-line text and span offsets as setModel builds.
                    String label = MainActivity.activity.getString(R.string.platnost) + "\n";
                    String labelOd = MainActivity.activity.getString(R.string.platnost_od);
                    String platness_od = model.getDuration_begin();
                    String platness_do = model.getDuration_end();
                    String labelDo = "\n" + MainActivity.activity.getString(R.string.platnost_do);
                    SpannableStringBuilder text = new SpannableStringBuilder();
                    text.append(label).append(labelOd).append(platness_od + labelDo + platness_do);
                    text.setSpan(new ForegroundColorSpan(MainActivity.activity.getResources().getColor(R.color.zlta)), (label + labelOd).length(), (label + labelOd).length() + platness_od.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    text.setSpan(new ForegroundColorSpan(MainActivity.activity.getResources().getColor(R.color.zlta)), (label + labelOd + platness_od + labelDo).length(), (label + labelOd + platness_od + labelDo + platness_do).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (ratio > 1.4) {
                        ((TextView) view.findViewById(R.id.sale_date)).setText(text);
                    }
                    view.findViewById(R.id.sale_button).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getListOfBranchesForSaleReservation();
                        }
                    });
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        // Here the QR half plays first, the reverse of rotateImage's order.
        as.play(anim2).before(anim1);


        AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
        as.setInterpolator(interpolator);
        as.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                isAnimated = true;
            }

            @Override
            public void onAnimationEnd(Animator animator) {

                isAnimated = false;
                flag_animation = true;
                // qrimage is hidden only after the whole set ends, which is why the next forward
                // flip's first-half listener makes it visible again.
                qrimage.setVisibility(GONE);

            }

            @Override
            public void onAnimationCancel(Animator animator) {
                // A cancelled back flip still lets the next tap flip forward.
                flag_animation = true;


            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        as.setDuration(250);
        as.start();


    }

    /**
     * Fades the name and info area in (true) or out (false) over 300 ms, making both visible as a
     * fade-in starts. Fading out first turns a QR-side card back, so its scheduled polling stops.
     */
    public void showText(boolean value) {
        if (value) {
            ObjectAnimator anim1 = ObjectAnimator.ofFloat(view.findViewById(R.id.sale_name), View.ALPHA, 0, 1);
            ObjectAnimator anim2 = ObjectAnimator.ofFloat(view.findViewById(R.id.sale_info_layout), View.ALPHA, 0, 1);
            final AnimatorSet as = new AnimatorSet();
            as.setDuration(300);
            as.play(anim1).with(anim2);

            as.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animator) {
                    view.findViewById(R.id.sale_name).setVisibility(VISIBLE);
                    view.findViewById(R.id.sale_info_layout).setVisibility(VISIBLE);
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
            as.start();
        } else {
            if (direction) {

                rotatedBack();
            }

            ObjectAnimator anim1 = ObjectAnimator.ofFloat(view.findViewById(R.id.sale_name), View.ALPHA, 1, 0);
            ObjectAnimator anim2 = ObjectAnimator.ofFloat(view.findViewById(R.id.sale_info_layout), View.ALPHA, 1, 0);
            final AnimatorSet as = new AnimatorSet();
            as.setDuration(300);
            as.play(anim1).with(anim2);

            as.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Only the info layout becomes INVISIBLE; sale_name stays VISIBLE at alpha 0.
                    view.findViewById(R.id.sale_info_layout).setVisibility(INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            as.start();
        }
    }

    /**
     * Asks the server for the branches where this reservation can be used, with the current
     * location, and shows them on SalePage's sub-page, flipping to it and setting
     * MainActivity.level_page to Sale_sub_page.
     */
    private void getListOfBranchesForSaleReservation() {

        RequestParams params = new RequestParams();


        params.put("id_reservation", "" + model.getId());
        // Location errors are swallowed so the request still goes out, with only id_reservation or
        // with the parameters put before the failure.
        try {

            params.put("lat", "" + LocationManagerService.getLatitude(true));
            params.put("lon", "" + LocationManagerService.getLongitude(true));
            params.put("actual_location", "" + LocationManagerService.getActual());
        } catch (Throwable ignore) {
        }
        ApiRestClient.post(MainActivity.activity, "getListOfBranchesForSaleReservation", params, new ApiResponseHandler(MainActivity.activity) {
            @Override
            public void requestSuccess(JSONObject json) {

                ArrayList<BranchModel> listBranches = new ArrayList<>();
                try {
                    JSONArray branches = json.getJSONArray("branches");
                    // An empty array only clears the list adapter and returns: no flip and no
                    // level change.
                    if (branches.length() == 0) {

                        ((ListView) SalePage.view.findViewById(R.id.sale_include).findViewById(R.id.account_list_branches)).setAdapter(new BranchAdapter(MainActivity.activity, new BranchModel[0]));
                        return;
                    }

                    for (int a = 0; a < branches.length(); a++) {
                        listBranches.add(BranchModel.MapBranchModel(branches.getJSONObject(a)));
                    }
                } catch (JSONException ex) {

                    // A parse error is logged and the handler goes on with the branches read so
                    // far, so a missing branches key flips to an empty list.
                    Log.e("JSON", ex.getMessage());
                }
                ((TextView) SalePage.view.findViewById(R.id.sale_include).findViewById(R.id.account_branch_detail_name)).setText(model.getCompany());

                // flipPage gets the sub-page and the pager; presAnimation fills the web link and
                // its listeners, posAnimation sets the logo and the branch adapter.
                ScandealAnimator.flipPage(SalePage.view.findViewById(R.id.sale_include), SalePage.view.findViewById(R.id.sales_layout_pager), new ScandealAnimator.AnimationListener() {
                    @Override
                    public void posAnimation() {
                        ((CompanyImage) SalePage.view.findViewById(R.id.sale_include).findViewById(R.id.account_branch_detail_image)).setImageUrl(model.getLogo());

                        ((ListView) SalePage.view.findViewById(R.id.sale_include).findViewById(R.id.account_list_branches)).setAdapter(new BranchAdapter(MainActivity.activity, listBranches.toArray(new BranchModel[listBranches.size()])));
                    }

                    @Override
                    public void presAnimation() {
                        ((TextView) SalePage.view.findViewById(R.id.sale_include).findViewById(R.id.account_company_detail_web)).setText(model.getWeb());
                        SalePage.view.findViewById(R.id.sale_include).findViewById(R.id.account_branch_detail_name).setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View arg0) {

                                // Both the company name and the web text open model.getWeb()
                                // through ACTION_VIEW, reading the URL at tap time.
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(model.getWeb()));
                                MainActivity.activity.startActivity(browserIntent);

                            }
                        });
                        SalePage.view.findViewById(R.id.sale_include).findViewById(R.id.account_company_detail_web).setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View arg0) {

                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(model.getWeb()));
                                MainActivity.activity.startActivity(browserIntent);

                            }
                        });
                    }
                });
                // Set only when the branch array is non-empty.
                MainActivity.level_page = LevelPage.Sale_sub_page;
            }
        });
    }

    /**
     * Delayed task for the shared handler; removeCallbacks elsewhere passes this same instance, so
     * each card cancels only its own retry.
     */
    private Runnable postDelayed = new Runnable() {
        @Override
        public void run() {
            checkCodePaid();
        }
    };
    
    // Polls the server until the QR code is paid, at most 20 times, then turns the card back
    private void checkCodePaid() {

        // Sends one request per call; retries happen only through postDelayed after a timed_out
        // reply. As count starts at 0 after showQr and grows by one per request, the twentieth
        // request leaves it at 20, and the next call, such as the retry 4 s later, turns the card
        // back instead.
        if (!codePaid && count!=20) {
            count++;
            RequestParams params = new RequestParams();
            params.put("qr", model.getHash());


            ApiRestClient.post(MainActivity.activity, "checkSaleReservationQr", params, new ApiResponseHandler(MainActivity.activity, false) {
                @Override
                public void requestSuccess(JSONObject json) {


                    try {
                        // A success reply means the code was redeemed: an optional message is
                        // shown, polling stops and the activity opens the sale for this
                        // reservation id. This handler does not check direction, so it runs even
                        // if the card was turned back meanwhile.
                        if (json.has("message")) {

                            String message = json.getString("message");
                            MainActivity.activity.showAlertDialog(R.string.done, message, R.string.ok);
                        }
                    } catch (JSONException ex) {
                        Log.e("JSON Error", ex.getMessage());
                    }
                    codePaid = true;
                    if (handler != null) {
                        handler.removeCallbacks(postDelayed);
                    }
                    MainActivity.activity.showSaleFromCreateReservation(model.getId());
                }

                @Override
                public void requestError(JSONObject json) {
                    // Replies arriving after codePaid was set, or after this card was turned
                    // back, are ignored.
                    if(!codePaid && direction) {

                        try {
                            // timed_out means not redeemed yet: the same check is scheduled again
                            // 4000 ms later.
                            if (json.optString("error_status").equals("timed_out")) {
                                if (handler == null) {
                                    handler = new Handler();
                                }
                                handler.postDelayed(postDelayed, 4000);
                            } else if (json.optString("error_status").equals("used")) {
                                if (handler != null) {
                                    handler.removeCallbacks(postDelayed);
                                }
                            } else {
                                // Any other status ends polling and shows the server's message as
                                // an error; a missing message throws into the catch below.
                                codePaid = true;
                                MainActivity.activity.showAlertDialog(R.string.error, json.getString("message"), R.string.ok);
                                if (handler != null) {
                                    handler.removeCallbacks(postDelayed);
                                }
                            }
                        } catch (JSONException ex) {
                            codePaid = true;
                            if (handler != null) {
                                handler.removeCallbacks(postDelayed);
                            }
                            Log.e("JSON", ex.getMessage());
                        }
                    }

                }
            });
        }else{
            // Reached when codePaid is true or count has reached 20; turns the card back.
            rotatedBack();
        }
    }

}
