/*
 * Binds a company or branch model to an add-account screen and wires its clicks. The constructor
 * fills the name, the image and up to three extra rows. Tapping the image opens a terms dialog
 * whose confirm button posts createCompanyAccount. Tapping the branches link posts
 * getListOfBranchesForCompany and flips to a hidden included panel that lists the branches. The
 * shared check flag links the dialog's checkbox to its confirm button. MainActivity.level_page is
 * set to AddAccount_sub_page when the panel is flipped in and back to AddAccount by onBackPressed,
 * so back navigation can tell which side is showing.
 */
package com.ralrorel.scandeal.customer.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ralrorel.scandeal.R;
import com.ralrorel.scandeal.customer.adapters.BranchAdapter;
import com.ralrorel.scandeal.customer.components.BranchImage;
import com.ralrorel.scandeal.customer.components.CompanyImage;
import com.ralrorel.scandeal.helpers.ApiResponseHandler;
import com.ralrorel.scandeal.helpers.ApiRestClient;
import com.ralrorel.scandeal.helpers.LevelPage;
import com.ralrorel.scandeal.helpers.RequestParams;
import com.ralrorel.scandeal.helpers.ScandealAnimator;
import com.ralrorel.scandeal.location.LocationManagerService;
import com.ralrorel.scandeal.models.BranchModel;
import com.ralrorel.scandeal.models.NewBranchesModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddAccountPage {

    /**
     * Root view passed by the caller; every lookup except those inside the branch panel goes
     * through it.
     */
    private View view;
    private NewBranchesModel model;
    /**
     * Ticked state of the terms checkbox; reset to false each time the dialog is built and read by
     * its confirm button.
     */
    private boolean check = false;

    /**
     * type_of_account 0 shows the company logo with the branch logo and the branch name; any other
     * value shows only the company logo and the company name.
     */
    public AddAccountPage(View view, NewBranchesModel model, int type_of_account){
        this.view = view;
        this.model = model;

        // The branch panel starts hidden and is only revealed by the flip in
        // showListOfBranchesForCompany.
        include = view.findViewById(R.id.add_account_include);
        include.setVisibility(View.GONE);

        // The logo in the panel header works as the panel's back button.
        include.findViewById(R.id.account_branch_detail_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Only the first three extras are shown; further entries are ignored, and missing ones
        // leave their rows as the layout defines them. Each entry is read as key at [0] and value
        // at [1], and the value gets a leading space, so a list of two entries fills rows 1 and 2
        // only.
        List<String[]> extras = model.getExtras();

        if(extras.size() > 0) {
            String[] keyVal = extras.get(0);
            ((TextView) this.view.findViewById(R.id.add_account_extra1_key)).setText(keyVal[0]);
            ((TextView) this.view.findViewById(R.id.add_account_extra1_value)).setText(" " + keyVal[1]);
        }

        if(extras.size() > 1) {
            String[] keyVal = extras.get(1);
            ((TextView) this.view.findViewById(R.id.add_account_extra2_key)).setText(keyVal[0]);
            ((TextView) this.view.findViewById(R.id.add_account_extra2_value)).setText(" " + keyVal[1]);
        }

        if(extras.size() > 2) {
            String[] keyVal = extras.get(2);
            ((TextView) this.view.findViewById(R.id.add_account_extra3_key)).setText(keyVal[0]);
            ((TextView) this.view.findViewById(R.id.add_account_extra3_value)).setText(" " + keyVal[1]);
        }

        this.view.findViewById(R.id.add_account_in_branches).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showListOfBranchesForCompany();
            }
        });

        if(type_of_account == 0) {
            ((BranchImage) this.view.findViewById(R.id.add_account_image)).setImageUrl(model.getCompany_logo(), model.getBranches_logo());
            ((TextView) this.view.findViewById(R.id.add_account_name)).setText(model.getName_branches());
        }else{
            ((BranchImage) this.view.findViewById(R.id.add_account_image)).setImageUrl(model.getCompany_logo());
            ((TextView) this.view.findViewById(R.id.add_account_name)).setText(model.getName_company());
        }

        // The model's id is sent as the company_id of the new account.
        this.view.findViewById(R.id.add_account_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createCompanyAccount(model.getId());
            }
        });
    }

    /**
     * Builds and shows the terms dialog for the given company id; the account is only requested
     * once the checkbox has been ticked.
     */
    private void createCompanyAccount(final int id_company)
    {
        // Clears any tick left over from an earlier dialog, so every new dialog starts unticked.
        check = false;

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.activity);
        dialogBuilder.setTitle(MainActivity.activity.getString(R.string.add_account_button));
        LayoutInflater inflater = (LayoutInflater) MainActivity.activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View v = inflater.inflate(R.layout.dialog_layout, null);
        dialogBuilder.setView(v);

        // Each tap flips the flag and swaps the icon: check_button when unticked, ok_button when
        // ticked.
        v.findViewById(R.id.add_account_chekbox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(check){
                    ((ImageView) v.findViewById(R.id.add_account_chekbox_image)).setImageResource(R.drawable.check_button);
                    check = false;
                }else {
                    ((ImageView) v.findViewById(R.id.add_account_chekbox_image)).setImageResource(R.drawable.ok_button);
                    check = true;
                }
            }
        });
        // Opens the model's terms URL in whatever app handles ACTION_VIEW.
        v.findViewById(R.id.add_account_tos_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(model.getTos()));
                MainActivity.activity.startActivity(browserIntent);
            }
        });

        // Click action for the Ok button (We set null here & override below)
        dialogBuilder.setPositiveButton(R.string.add_account_button, null);
        // Click action for the Cancel button
        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // The confirm button was registered with a null listener; its real handler is attached in
        // onShow, because getButton only returns the button once the dialog is shown. A listener
        // set directly on the button also stops the dialog from dismissing itself automatically,
        // which keeps it open while the terms are unticked.
        final AlertDialog dialog = dialogBuilder.create();
        // This overrides the Ok button click action
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button button = (dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // When ticked, the request is posted and the dialog is dismissed at once,
                        // without waiting for the reply; on success the accounts page for this
                        // company opens. When unticked, an alert is shown and the dialog stays
                        // open.
                        if(check){
                            RequestParams rp = new RequestParams();
                            rp.put("company_id", ""+id_company);

                            ApiRestClient.post(MainActivity.activity, "createCompanyAccount", rp, new ApiResponseHandler(MainActivity.activity) {
                                @Override
                                public void requestSuccess(JSONObject response) {
                                    super.requestSuccess(response);

                                    MainActivity.activity.showAccountsPageFromAddAccounts(id_company, false);
                                }
                            });

                            dialog.dismiss();
                        }else{
                            MainActivity.activity.showAlertDialog("",R.string.add_account_tos_conf,R.string.ok);
                        }
                    }
                });
            }
        });

        dialog.show();
    }

    /**
     * Included branch panel, looked up in the constructor and flipped in front of
     * add_account_group.
     */
    private View include;

    /**
     * Posts the company id and the current location, then fills and flips in the branch panel from
     * the reply.
     */
    private void showListOfBranchesForCompany(){
        RequestParams rp = new RequestParams();
        rp.put("id_company", "" + model.getId());

        // The location fields are best effort: anything thrown is swallowed, and the request goes
        // out with whatever fields were added before the failure.
        try {
            rp.put("lat", "" + LocationManagerService.getLatitude(true));
            rp.put("lon", "" + LocationManagerService.getLongitude(true));
            rp.put("actual_location", "" + LocationManagerService.getActual());
        }catch (Throwable e){}

        ApiRestClient.post(MainActivity.activity, "getListOfBranchesForCompany", rp, new ApiResponseHandler(MainActivity.activity) {
            @Override
            public void requestSuccess(JSONObject response) {
                final ArrayList<BranchModel> list = new ArrayList<>();

                JSONArray branches;
                try {
                    branches = response.getJSONArray("branches");
                    // An empty branch list only clears the list adapter and returns before the
                    // flip, so the panel stays hidden and level_page is unchanged.
                    if(branches.length() == 0){
                        ((ListView) include.findViewById(R.id.account_list_branches)).setAdapter(new BranchAdapter(MainActivity.activity,new BranchModel[0]));
                        return;
                    }

                    // A JSON error is logged and parsing stops, but the flip still happens with
                    // the branches mapped so far.
                    for (int i = 0; i < branches.length(); i++) { list.add(BranchModel.MapBranchModel(branches.getJSONObject(i))); }
                } catch (JSONException e) { Log.e("JSON",e.getMessage()); }

                // The logo and the list are set in posAnimation, after the flip, while the texts
                // and click listeners below are set straight away.
                ScandealAnimator.flipPage(include, view.findViewById(R.id.add_account_group), new ScandealAnimator.AnimationListener() {
                    @Override
                    public void posAnimation() {
                        ((CompanyImage) include.findViewById(R.id.account_branch_detail_image)).setImageUrl(model.getCompany_logo());
                        ((ListView) include.findViewById(R.id.account_list_branches)).setAdapter(new BranchAdapter(MainActivity.activity,list.toArray(new BranchModel[list.size()])));
                    }
                    @Override
                    public void presAnimation() { }
                });
                ((TextView) include.findViewById(R.id.account_branch_detail_name)).setText(model.getName_company());
                ((TextView) include.findViewById(R.id.account_company_detail_web)).setText(model.getWeb());

                // Both the name and the web text open the model's web URL.
                include.findViewById(R.id.account_branch_detail_name).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(model.getWeb()));
                        MainActivity.activity.startActivity(browserIntent);
                    }
                });
                include.findViewById(R.id.account_company_detail_web).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(model.getWeb()));
                        MainActivity.activity.startActivity(browserIntent);
                    }
                });

                // Marks the sub page as active so a back press is routed to onBackPressed.
                MainActivity.level_page = LevelPage.AddAccount_sub_page;
            }
        });
    }

    /**
     * Flips the main group back in front of the branch panel and restores the AddAccount level;
     * also used by the panel's header logo.
     */
    public void onBackPressed() {
        ScandealAnimator.flipPageBack(view.findViewById(R.id.add_account_group), include);
        MainActivity.level_page = LevelPage.AddAccount;
    }
}
