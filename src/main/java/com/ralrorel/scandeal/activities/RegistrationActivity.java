/*
 * Runs a two-step sign-up flow inside one activity. onCreate adds a first fragment whose form
 * collects name, email, password, phone, sex and terms consent, prefilling some of it from an
 * active Facebook login and showing a consent dialog that can close the screen. tryRegister
 * validates the form and asks the user to confirm the phone number; sendForm then posts the data
 * to the register endpoint and, on success, swaps in an SMS-code step. registrationStep2 posts the
 * same fields plus the code, and on success logs the user in with the phone and plain password.
 * The v_ fields carry form values between these steps, so tryRegister must fill them before either
 * post.
 */
package com.ralrorel.scandeal.activities;

import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.CompoundButtonCompat;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.ralrorel.scandeal.R;
import com.ralrorel.scandeal.helpers.ActivityExtend;
import com.ralrorel.scandeal.helpers.ApiResponseHandler;
import com.ralrorel.scandeal.helpers.ApiRestClient;
import com.ralrorel.scandeal.helpers.CustomFragment;
import com.ralrorel.scandeal.helpers.LocaleManager;
import com.ralrorel.scandeal.helpers.LoginHelper;
import com.ralrorel.scandeal.helpers.RequestParams;
import com.ralrorel.scandeal.models.UserModel;
import com.ralrorel.scandeal.pushnotifications.PushBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form values live in the v_ fields and the widgets in the m_ fields. The widgets are assigned
 * inside fragment delegate callbacks rather than directly in onCreate, so they stay null until the
 * step-one fragment has built its view.
 */
public class RegistrationActivity extends ActivityExtend {
    /**
     * Index of the selected sex spinner item, sent to the server as text. It is 0 until the user
     * or the Facebook prefill picks another entry.
     */
    private int     v_sex = 0;
    private String  v_name;
    private String  v_email;
    /**
     * MD5 of the salt string resource followed by the typed password; both register requests send
     * this hashed value.
     */
    private String  v_password;
    /**
     * The typed password kept unhashed, because the login after the second step is given this
     * value rather than the hash.
     */
    private String  v_password_orgi;
    private String  v_password_repeat;
    private String  v_phone ;
    /**
     * SMS code from step two, set only when that field is non-empty, just before registrationStep2
     * runs.
     */
    private String  v_sms_code;

    private Spinner m_spiner_sex;
    private TextView m_editText_email;
    private EditText m_editText_password;
    private EditText m_editText_password_repeat;
    private EditText m_editText_name;
    private EditText m_editText_phone;
    private CheckBox m_checkBox_terms;
    private TextView m_textView_link;
    private TextView m_textView_link2;
    /**
     * Bound only when the step-two fragment builds its view after a successful first request.
     */
    private TextView m_textView_sms_code;

    protected void onCreate(Bundle savedInstanceState) {

        // - Set this activity in push notification broadcast manager
        PushBroadcastReceiver.activity = "RegistrationActivity";

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);


        // The up arrow is enabled here, but the step-one fragment turns it off again through
        // showActionBar(false), and step two turns it back on.
        ActionBar actionBar = this.getActionBar();
        if ( actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        android.app.FragmentManager fm =  getFragmentManager();
        // The delegate's run method receives the step-one fragment view and does all widget lookup
        // and listener wiring for that step.
        fm.beginTransaction()
                .add(R.id.reg_layout_container, CustomFragment.CreateFragment(R.layout.fragment_registration_step_one, new CustomFragment.onCreateFragmentDelegate() {
                    // Creating layout and setting event to button next
                    @Override
                    public void run(View mainView) {
                        // Step one hides the up arrow that onCreate enabled, so this step is left
                        // through the back key or the consent dialog's Cancel button.
                        showActionBar(false);

                        Button m_buttonNext = mainView.findViewById(R.id.reg_button_next);
                        m_buttonNext.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                tryRegister();
                            }
                        });

                        // Spinner positions map directly to v_sex. A later setSelection call, such
                        // as the Facebook prefill, also reports through this listener, which
                        // writes the same index back.
                        m_spiner_sex = mainView.findViewById(R.id.reg_spiner_sex);
                        if (m_spiner_sex != null)
                        {
                            m_spiner_sex.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    v_sex = position;
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });

                        }

                        m_editText_name = mainView.findViewById(R.id.reg_name);
                        m_editText_password = mainView.findViewById(R.id.reg_pasword);
                        m_editText_password_repeat = mainView.findViewById(R.id.reg_pasword_repeat);
                        m_editText_phone = mainView.findViewById(R.id.reg_phone);
                        m_editText_email = mainView.findViewById(R.id.reg_email);
                        m_editText_phone.addTextChangedListener(
                                new TextWatcher() {
                                    @Override
                                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                                        // Typing exactly "09" replaces the text with "+4219" and
                                        // moves the cursor to the end. setText fires this watcher
                                        // again with "+4219", which does not equal "09", so the
                                        // replacement happens once. Text that never passes through
                                        // exactly "09", for example a pasted "0912", is left
                                        // unchanged.
                                        if (s.toString().equals("09"))
                                        {
                                           m_editText_phone.setText("+4219");
                                            m_editText_phone.setSelection(m_editText_phone.length());
                                        }
                                    }

                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                    }

                                    @Override
                                    public void afterTextChanged(Editable s) {

                                    }
                                }
                        );
                        m_checkBox_terms = mainView.findViewById(R.id.reg_checkbox);

                        // - Set icon color for checkbox
                        CompoundButtonCompat.setButtonTintList(m_checkBox_terms, ColorStateList.valueOf(getResources().getColor(android.R.color.white)));

                        m_textView_link = mainView.findViewById(R.id.reg_tos_link);
                        if (m_textView_link != null)
                        {
                            m_textView_link.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Builds the terms URL by appending LocaleManager.LangApi()
                                    // directly to the string resource, with no separator added.
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(getString(R.string.reg_terms_of_use_link) + LocaleManager.LangApi()));
                                    startActivity(browserIntent);
                                }
                            });
                        }

                        m_textView_link2 = mainView.findViewById(R.id.reg_tos_link2);
                        if (m_textView_link2 != null)
                        {
                            m_textView_link2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Same concatenation as the terms link, applied to the privacy
                                    // policy resource.
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(getString(R.string.reg_privacy_policy_link) + LocaleManager.LangApi()));
                                    startActivity(browserIntent);
                                }
                            });
                        }

                        // Facebook prefill: name and email each have their own try, so a missing
                        // key leaves that field empty without skipping the rest. The outer catch
                        // quietly ends the prefill if the user object or its "gender" key is
                        // missing.
                        if(UserModel.isFacebookLogged())
                        {
                            try
                            {
                                showAlertDialog(R.string.log_fb_welcome, R.string.reg_fb_new_user, R.string.ok);
                                JSONObject facebookUser = UserModel.getFacebookUser();

                                try
                                {
                                    ((EditText) mainView.findViewById(R.id.reg_name)).setText(facebookUser.getString("name"));
                                }
                                catch (NullPointerException | JSONException ignored)
                                {

                                }

                                try
                                {
                                    ((EditText) mainView.findViewById(R.id.reg_email)).setText(facebookUser.getString("email"));
                                }
                                catch (NullPointerException | JSONException ignored)
                                {

                                }

                                String sex = facebookUser.getString("gender");

                                // Gender maps "male" to 1 and "female" to 2. Any other value, for
                                // example an empty string, leaves v_sex as it was.
                                if (sex.equals("male"))
                                {
                                    v_sex = 1;
                                }

                                if (sex.equals("female"))
                                {
                                    v_sex = 2;
                                }

                                // Moves the spinner to the mapped index. If no gender matched,
                                // this selects whatever v_sex already holds.
                                m_spiner_sex.setSelection(v_sex);
                            } catch (Throwable ignored) {}
                        }

                        // - GDPR dialog
                        setAlertDialogTextCenter(false);
                        // The consent dialog: OK keeps the form, Cancel finishes the activity, and
                        // the third button opens the GDPR link in a new task. If no app can handle
                        // that link, the exception is only logged.
                        setAlertDialogCancelable(false);
                        showAlertDialog(
                                R.string.app_name,
                                R.string.gdpr_message,
                                R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // - Do nothing
                                    }
                                },
                                R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        finish();
                                    }
                                },
                                R.string.more, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.reg_gdpr_link)));
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intent);
                                        }
                                        catch ( ActivityNotFoundException e)
                                        {
                                            Log.e("",e.getMessage());
                                        }
                                    }
                                }
                         );
                    }
                    // End of layout creation

                    @Override
                    public void onResume(View mainView) {

                    }
                }))
                .commit();
    }

    /**
     * Show/Hide ActionBar home button
     */
    private void showActionBar(boolean bShow)
    {
        // Show or hide clickable home
        if (getActionBar() != null)
        {
            // The up arrow and the home button are switched together. When shown, tapping home
            // reaches onOptionsItemSelected, which finishes the activity.
            if (bShow) // Show go back action bar
            {
                getActionBar().setDisplayHomeAsUpEnabled(true);
                getActionBar().setHomeButtonEnabled(true);
            } else // hide go back action bar
            {
                getActionBar().setDisplayHomeAsUpEnabled(false);
                getActionBar().setHomeButtonEnabled(false);
            }
        }
    }

    /**
     * try validate form and send data to server to register user
     */
    private void tryRegister() {

        // Every check below runs whether or not an earlier one failed, so all field errors are
        // shown at once. cancel only records that at least one check failed.
        boolean cancel = false;
        // Each failing check overwrites this, so focus ends on the last failing field in check
        // order. For example, an empty name plus a mismatched repeat focuses the repeat field.
        View m_focusView = null;

        v_name = m_editText_name.getText().toString();
        // Both password entries are salted with the same resource string and hashed, so equal
        // typed passwords give equal hashes, and the later equals check compares those hashes.
        v_password = ApiRestClient.hashMD5(getResources().getString(R.string.forbis_salt) + m_editText_password.getText().toString());
        v_password_orgi = m_editText_password.getText().toString();
        v_password_repeat = ApiRestClient.hashMD5(getResources().getString(R.string.forbis_salt) + m_editText_password_repeat.getText().toString());
        v_phone = m_editText_phone.getText().toString();

        // Check for a valid name
        if (TextUtils.isEmpty(v_name)) {
            m_editText_name.setError(getString(R.string.error_field_required));
            m_focusView = m_editText_name;
            cancel = true;
        }

        // Check email
        v_email = m_editText_email.getText().toString();
        if (TextUtils.isEmpty(v_email))
        {
            m_editText_email.setError(getString(R.string.error_field_required));
            m_focusView = m_editText_email;
            cancel = true;
        }

        // Check for a valid password
        if (TextUtils.isEmpty(v_password)) {
            m_editText_password.setError(getString(R.string.error_field_required));
            m_focusView = m_editText_password;
            cancel = true;
        }

        // Check for a valid password repeat
        if (TextUtils.isEmpty(v_password_repeat)) {
            m_editText_password_repeat.setError(getString(R.string.error_field_required));
            m_focusView = m_editText_password_repeat;
            cancel = true;
        }

        // Check for a valid phone
        if (TextUtils.isEmpty(v_phone)) {
            m_editText_phone.setError(getString(R.string.error_field_required));
            m_focusView = m_editText_phone;
            cancel = true;
        }

        // Check password length
        if (m_editText_password.length() < 6) {
            // The length is counted on the raw characters in the field, not on the hash: "abc12"
            // has 5 and fails, while "abc123" passes.
            m_editText_password.setError(getString(R.string.error_passwords_length));
            m_focusView = m_editText_password;
            cancel = true;
        }

        // Check passwords
        if (!v_password.equals(v_password_repeat)) {
            m_editText_password_repeat.setError(getString(R.string.error_passwords_dont_match));
            m_focusView = m_editText_password_repeat;
            cancel = true;
        }

        // The terms checkbox gets an error but no focus. If it is the only failure, m_focusView
        // stays null and nothing is focused.
        if (!m_checkBox_terms.isChecked())
        {
            m_checkBox_terms.setError(getString(R.string.error_tos_required));
            cancel = true;
        }

        // cancel and show user errors
        if (cancel) {
            if (m_focusView != null)
                m_focusView.requestFocus();
        } else { // ask user to confirm the phone number
            // When all checks pass, nothing is sent yet. The phone number is shown for
            // confirmation, only the positive button calls sendForm, and the edit button just
            // closes the dialog so the user can correct the form.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.reg_message_text1) + "\n\n" + v_phone + "\n\n" + getString(R.string.reg_message_text2));
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    // User clicked OK button
                    sendForm();
                }
            });
            builder.setNegativeButton(R.string.reg_edit, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    // User cancelled the dialog
                }
            });
            // Create the AlertDialog
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Create post request to the register api and if it is ok show the next step
     */
    private void sendForm()
    {
        // The first request carries no sms_code. The phone goes under the key "telefon", and sex
        // is sent as its index in decimal text, so 2 becomes "2".
        RequestParams params = new RequestParams();
        params.put("telefon", v_phone);
        params.put("email", v_email);
        params.put("password", v_password);
        params.put("password_repeat", v_password_repeat);
        params.put("sex", v_sex + "");
        params.put("name", v_name);

        // On success, the base handler's requestSuccess runs first, then step one is replaced by
        // the SMS-code fragment. The transaction is added to the back stack, but onKeyDown
        // consumes the back key and finishes the activity, so pressing back on step two closes the
        // screen.
        ApiRestClient.post(RegistrationActivity.this, "register", params, new ApiResponseHandler(RegistrationActivity.this) {
            @Override
            public void requestSuccess(JSONObject response) {
                super.requestSuccess(response);
                android.app.FragmentManager fm =  getFragmentManager();
                fm.beginTransaction().replace(R.id.reg_layout_container, CustomFragment.CreateFragment(R.layout.fragment_registration_step_two, new CustomFragment.onCreateFragmentDelegate() {
                    // Creating layout and setting event to button verify
                    @Override
                    public void run(View mainView) {
                        // Step two shows the up arrow again. Tapping it finishes the activity
                        // through onOptionsItemSelected rather than returning to step one.
                        m_textView_sms_code = mainView.findViewById(R.id.reg_verify_code);
                        showActionBar(true);
                        Button m_buttonVerify = mainView.findViewById(R.id.reg_button_verify);
                        m_buttonVerify.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                String code = m_textView_sms_code.getText().toString();
                                // An empty code shows a dialog and sends nothing. Any non-empty
                                // text, including spaces only, is stored and posted.
                                if (code.isEmpty())
                                {
                                    showAlertDialog(R.string.app_name, R.string.reg_sms_code_is_emty);
                                }
                                else
                                {
                                    v_sms_code = code;

                                    registrationStep2();

                                }
                            }
                        });
                    }

                    @Override
                    public void onResume(View mainView) {

                    }
                })).addToBackStack(null).commit();
            }
        });
    }

    /**
     * Create post request to the register api with the sms code and if it is ok log the user in
     */
    private void registrationStep2()
    {
        // Resends every step-one field unchanged alongside the SMS code, so the v_ fields must
        // still hold the values confirmed in tryRegister.
        RequestParams params = new RequestParams();
        params.put("telefon", v_phone);
        params.put("email", v_email);
        params.put("password", v_password);
        params.put("password_repeat", v_password_repeat);
        params.put("sex", v_sex + "");
        params.put("name", v_name);
        params.put("sms_code", v_sms_code);

        // If a Facebook access token exists and has not expired, its user id and the provider name
        // are added to the request. Any error thrown by the SDK here is ignored, and the request
        // goes out without these two keys.
        try
        {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken != null && !accessToken.isExpired()) {
                params.put("socialIdentifier", accessToken.getUserId());
                params.put("socialProvider", "facebook");
            }
        }catch (Throwable ignored){}

        ApiRestClient.post(RegistrationActivity.this, "register", params, new ApiResponseHandler(RegistrationActivity.this) {
            @Override
            public void requestSuccess(JSONObject response) {
                // The dialog text comes from the response's "message" key. If that key is missing,
                // the JSONException is logged and neither the dialog nor the login follows.
                try {
                    String message = response.getString("message");
                    showAlertDialog(R.string.done, message, R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            // Runs only after the user confirms the success dialog, and passes the
                            // phone with the unhashed password rather than v_password.
                            LoginHelper.getInstance(RegistrationActivity.this, false)
                                    .login(v_phone, v_password_orgi, false);
                        }
                    });
                } catch (JSONException e) {
                    Log.e("JSON", e.getMessage());
                }
            }
        });
    }

    /**
     * Logout FB if it is logged when user presses back. (Sets the Facebook logged flag in UserModel to false)
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed here. It logs out of Facebook and clears the flag when
        // that flag is set, then finishes the activity whichever step is showing. If the logout
        // throws, the flag is not cleared, but finish still runs.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Logout FB user ...
            if (UserModel.isFacebookLogged())
            {
                try
                {
                    LoginManager.getInstance().logOut();
                    UserModel.setFacebookLogged(false);

                } catch (Throwable ignored) {}
            }

            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Show errors under each editText view from the response
     */
    private void updateFormErrors(JSONObject response) {
        // Clears the errors on name, password, phone and password repeat, then sets each one from
        // its response key: "lastname" for the name, then "password", "phone" and
        // "password_repeat". A missing key throws a JSONException that is skipped, so that field
        // stays without an error. The email field is not touched.
        m_editText_name.setError(null);
        m_editText_password.setError(null);
        m_editText_phone.setError(null);
        m_editText_password_repeat.setError(null);
        try {
            m_editText_name.setError(response.getString("lastname"));
        } catch (JSONException ignored) {}
        try {
            m_editText_password.setError(response.getString("password"));
        } catch (JSONException ignored) {}
        try {
            m_editText_phone.setError(response.getString("phone"));
        } catch (JSONException ignored) {}
        try {
            m_editText_password_repeat.setError(response.getString("password_repeat"));
        } catch (JSONException ignored) {}

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item has an action, which finishes the activity. True is returned for
        // every item, so no item falls through to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

}
