/*
 * Custom FrameLayout that shows one account's company logo and, when the logo is tapped, fills the
 * shared account detail page. Most widgets are looked up in the static AccountsPage.view rather
 * than in this layout, so every instance writes into the same detail views and replaces the
 * listeners set by the last one shown. Tapping the logo wires the credits basket, account removal,
 * the email and push-notification toggles and the terms link, then loads the last transactions
 * once AccountsPage's animation ends. Each server change goes through ApiRestClient.post with
 * MainActivity.activity, and the local model and icons are updated only in the success callbacks.
 */
package com.ralrorel.scandeal.customer.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ralrorel.scandeal.R;
import com.ralrorel.scandeal.customer.adapters.ComplaintsAdapter;
import com.ralrorel.scandeal.customer.adapters.LastTransactionsAdapter;
import com.ralrorel.scandeal.customer.components.CompanyImage;
import com.ralrorel.scandeal.helpers.ApiResponseHandler;
import com.ralrorel.scandeal.helpers.ApiRestClient;
import com.ralrorel.scandeal.helpers.Helper;
import com.ralrorel.scandeal.helpers.LevelPage;
import com.ralrorel.scandeal.helpers.RequestParams;
import com.ralrorel.scandeal.helpers.ScandealAnimator;
import com.ralrorel.scandeal.helpers.ScandealFormater;
import com.ralrorel.scandeal.models.AccountModel;
import com.ralrorel.scandeal.models.TransactionModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountPageFragment extends FrameLayout{

    private View view;
    /**
     * Starts as an empty AccountModel until setModel supplies the account shown.
     */
    private AccountModel model = new AccountModel();
    private ListView mTransactionsList;

    public AccountPageFragment(Context context) {
        super(context);
        initView();
    }

    public AccountPageFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public AccountPageFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView(){
        // Inflates without a parent and adds the result with addView, so the layout is attached to
        // this FrameLayout.
        view = inflate(this.getContext(), R.layout.fragment_account,null);

        // The transaction list lives in the shared page view, not in this layout. It starts hidden
        // and is shown only after a non-empty fetch.
        AccountsPage.view.findViewById(R.id.account_list_last_tran).setVisibility(View.GONE);
        mTransactionsList = AccountsPage.view.findViewById(R.id.account_list_last_tran);
        addView(view);
    }

    /**
     * Must be called before the logo can be tapped, because showAccountsDetail reads the model's
     * flags, ids and links.
     */
    public void setModel(AccountModel account){
        model = account;
        CompanyImage image = view.findViewById(R.id.account_company_image);
        image.setImageUrl(model.getLogo());
        image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the navigation level as the accounts sub-page before the details are
                // filled in.
                MainActivity.level_page = LevelPage.Accounts_sub_page;
                showAccountsDetail();
            }
        });
    }

    private void showAccountsDetail(){
        //credits
        if(model.isCustomers_can_buy_credits()) {
            AccountsPage.view.findViewById(R.id.accounts_basket).setVisibility(View.VISIBLE);
            AccountsPage.view.findViewById(R.id.accounts_basket).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showBuyCredits();
                }
            });
        }else{
            // The basket is hidden, and a no-op listener replaces any listener a previous account
            // left on the shared view, so tapping the hidden area cannot open the buy-credits flow
            // for this account.
            AccountsPage.view.findViewById(R.id.accounts_basket).setVisibility(View.INVISIBLE);
            AccountsPage.view.findViewById(R.id.accounts_basket).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }

        AccountsPage.view.findViewById(R.id.account_remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeAccount();
            }
        });

        AccountsPage.view.findViewById(R.id.account_last_trans_none).setVisibility(View.GONE);

        //emails
        switch (model.getSend_mass_emails()) {
            // Settings value 0 hides the row, 1 shows check_button and 2 shows ok_button. Any
            // other value leaves the row as the previous account left it.
            case 1:
                AccountsPage.view.findViewById(R.id.account_settings_layout1).setVisibility(View.VISIBLE);
                ImageView emailIcon = AccountsPage.view.findViewById(R.id.account_settings_email);
                emailIcon.setImageResource(R.drawable.check_button);
                break;
            case 2:
                AccountsPage.view.findViewById(R.id.account_settings_layout1).setVisibility(View.VISIBLE);
                ImageView emailActiveIcon = AccountsPage.view.findViewById(R.id.account_settings_email);
                emailActiveIcon.setImageResource(R.drawable.ok_button);
                break;
            case 0:
                AccountsPage.view.findViewById(R.id.account_settings_layout1).setVisibility(View.GONE);
                break;
        }
        //push notification
        switch (model.getPush_notifications()) {
            case 1:
                AccountsPage.view.findViewById(R.id.account_settings_layout2).setVisibility(View.VISIBLE);
                ImageView pushIcon = AccountsPage.view.findViewById(R.id.account_settings_push);
                pushIcon.setImageResource(R.drawable.check_button);
                break;
            case 2:
                AccountsPage.view.findViewById(R.id.account_settings_layout2).setVisibility(View.VISIBLE);
                ImageView pushActiveIcon = AccountsPage.view.findViewById(R.id.account_settings_push);
                pushActiveIcon.setImageResource(R.drawable.ok_button);
                break;
            case 0:
                AccountsPage.view.findViewById(R.id.account_settings_layout2).setVisibility(View.GONE);
                break;
        }
        //tos
        AccountsPage.view.findViewById(R.id.account_settings_tos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(model.getTos()));
                MainActivity.activity.startActivity(intent);
            }
        });

        // Toggles mass emails for all ids of the account. With state 1 it sends value "1" and, on
        // success, moves to state 2 with the ok icon. With state 2 it sends "0" and moves to state
        // 1 with the check icon. A failed request leaves both the model and the icon unchanged.
        AccountsPage.view.findViewById(R.id.account_settings_layout1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestParams params = new RequestParams();
                // The ids are sent as the JSON array text of the account's id list.
                params.put("accountIds", "" + new JSONArray(model.getAccountsIdList()).toString());
                if(model.getSend_mass_emails() == 1) {
                    params.put("value", "1");
                }else{
                    params.put("value", "0");
                }
                ApiRestClient.post(MainActivity.activity,"changeMassEmailForAccount",params,
                        new ApiResponseHandler(MainActivity.activity){
                            @Override
                            public void requestSuccess(JSONObject response) {
                                super.requestSuccess(response);
                                if (model.getSend_mass_emails() == 1) {
                                    ImageView icon = AccountsPage.view.findViewById(R.id.account_settings_email);
                                    icon.setImageResource(R.drawable.ok_button);
                                    model.setSend_mass_emails(2);
                                }else {
                                    ImageView icon = AccountsPage.view.findViewById(R.id.account_settings_email);
                                    icon.setImageResource(R.drawable.check_button);
                                    model.setSend_mass_emails(1);
                                }
                            }
                        });
            }
        });

        // Same toggle as the email row, for push notifications: state 1 sends "1" and becomes 2,
        // and any other state sends "0" and becomes 1, changing only on success.
        AccountsPage.view.findViewById(R.id.account_settings_layout2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestParams params = new RequestParams();
                params.put("accountIds", "" + new JSONArray(model.getAccountsIdList()).toString());
                if(model.getPush_notifications() == 1) {
                    params.put("value", "1");
                }else{
                    params.put("value", "0");
                }
                ApiRestClient.post(MainActivity.activity,"changePushNotificationForAccount",params,
                        new ApiResponseHandler(MainActivity.activity){
                            @Override
                            public void requestSuccess(JSONObject response) {
                                super.requestSuccess(response);
                                if(model.getPush_notifications() == 1){
                                    ImageView icon = AccountsPage.view.findViewById(R.id.account_settings_push);
                                    icon.setImageResource(R.drawable.ok_button);
                                    model.setPush_notifications(2);
                                }else{
                                    ImageView icon = AccountsPage.view.findViewById(R.id.account_settings_push);
                                    icon.setImageResource(R.drawable.check_button);
                                    model.setPush_notifications(1);
                                }
                            }
                        });
            }
        });
        //last_transaction
        mTransactionsList.setVisibility(View.INVISIBLE);
        // Transactions are requested only in posAnimation, after the page animation has finished.
        // The list stays invisible until the data arrives.
        AccountsPage.animationLastTrans(new ScandealAnimator.AnimationListener() {
            @Override
            public void posAnimation() {
                RequestParams params = new RequestParams();
                params.put("id", ""+new JSONArray(model.getAccountsIdList()).toString());
                ApiRestClient.post(MainActivity.activity,"lastTransactions",params,
                        new ApiResponseHandler(MainActivity.activity){
                            @Override
                            public void requestSuccess(JSONObject response) {
                                ArrayList<TransactionModel> transactions = new ArrayList<>();
                                try {
                                    JSONArray transactionsJSON = response.getJSONArray("transactions");
                                    // When there are no transactions, the "none" label is shown
                                    // and an empty adapter replaces the previous account's rows,
                                    // while the list itself stays invisible.
                                    if(transactionsJSON.length() == 0){
                                        AccountsPage.view.findViewById(R.id.account_last_trans_none).setVisibility(View.VISIBLE);
                                        mTransactionsList.setAdapter(new ComplaintsAdapter(MainActivity.activity, new ArrayList<>()));
                                    }else {
                                        for(int i =0; i<transactionsJSON.length(); i++){
                                            JSONObject o = transactionsJSON.getJSONObject(i);
                                            transactions.add(TransactionModel.MapTransaction(o));
                                        }
                                        LastTransactionsAdapter adapter = new LastTransactionsAdapter(MainActivity.activity, transactions);
                                        mTransactionsList.setVisibility(View.VISIBLE);
                                        mTransactionsList.setAdapter(adapter);
                                    }
                                } catch (JSONException e) {
                                    // A malformed response is only logged, so the list stays
                                    // invisible.
                                    Log.e("JSON", e.getMessage());
                                }
                            }
                        });
            }

            @Override
            public void presAnimation() {

            }
        });
    }

    /**
     * Fills the buy-credits panel with the account name and current credits, clears the amount
     * field, and flips from the last-transactions block to the buy-credit block.
     */
    private void showBuyCredits(){
        ((TextView) AccountsPage.view.findViewById(R.id.buy_credit_name)).setText(model.getName());
        ((EditText) AccountsPage.view.findViewById(R.id.buy_credit_edittext)).setText("");
        ((TextView) AccountsPage.view.findViewById(R.id.buy_credit_label_credits)).setText(ScandealFormater.formatDouble(model.getCredits()));

        MainActivity.level_page = LevelPage.Accounts_sub_page;
        // Sets AccountsPage's static position flag to 3 along with the sub-page level.
        AccountsPage.flag_position = 3;
        ScandealAnimator.flipPage(AccountsPage.view.findViewById(R.id.buy_credit_block), AccountsPage.view.findViewById(R.id.account_last_trans));
        AccountsPage.view.findViewById(R.id.buy_credit_btn).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        buy_credits();
                    }
                });
    }

    /**
     * Asks for confirmation before deleting all ids of the account. Only a successful deletion
     * switches MainActivity back to the accounts list, and "no" just closes the dialog.
     */
    private void removeAccount(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.activity);
        dialog.setMessage(Helper.getString(R.string.remove_account_message) + " " + model.getName());
        dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                RequestParams params = new RequestParams();
                params.put("accountIds", "" + new JSONArray(model.getAccountsIdList()).toString());
                ApiRestClient.post(MainActivity.activity,"deleteAccount",params,
                        new ApiResponseHandler(MainActivity.activity){
                            @Override
                            public void requestSuccess(JSONObject response) {
                                super.requestSuccess(response);
                                MainActivity.activity.pressButton(LevelPage.Accounts);
                            }
                        });

            }
        });
        dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Sends the account id as "pid" and the typed amount as "credits", passing the field text
     * unchanged. On success it runs AccountsPage.onBackPressed.
     */
    private void buy_credits(){
        RequestParams params = new RequestParams();
        params.put("pid",""+model.getId());
        params.put("credits",""+((EditText)AccountsPage.view.findViewById(R.id.buy_credit_edittext)).getText().toString());
        ApiRestClient.post(MainActivity.activity,"addCredits",params,new ApiResponseHandler(MainActivity.activity) {
            @Override
            public void requestSuccess(JSONObject response) {
                super.requestSuccess(response);
                AccountsPage.onBackPressed();
            }
        });
    }
}
