/*
 * Runs the account settings screen inside a layout that has already been inflated. It fills the
 * form from UserModel and tracks which fields differ from the stored values. It sends changes to
 * the server through ApiRestClient. Each field's TextWatcher sets a slot in the shared edited
 * array and turns that field's change button into a clickable check icon. Each change button posts
 * only its own field, or starts the separate email, password or phone flow. The save button
 * instead calls updateProfile(), which sends the whole form in one request and then clears every
 * flag, while onBackPressed undoes the page flips to the language list or the about panel.
 */
package com.ralrorel.scandeal.customer.activities;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ralrorel.scandeal.R;
import com.ralrorel.scandeal.customer.adapters.LanguageAdapter;
import com.ralrorel.scandeal.helpers.ApiResponseHandler;
import com.ralrorel.scandeal.helpers.ApiRestClient;
import com.ralrorel.scandeal.helpers.CustomFragment;
import com.ralrorel.scandeal.helpers.LevelPage;
import com.ralrorel.scandeal.helpers.LocaleManager;
import com.ralrorel.scandeal.helpers.RequestParams;
import com.ralrorel.scandeal.helpers.ScandealAnimator;
import com.ralrorel.scandeal.models.UserModel;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Not a view itself: it attaches listeners to the layout given to the constructor and keeps the
 * per-field edit state those listeners share. Dialogs, intents, strings and fragment transactions
 * all go through the static MainActivity.activity, which the constructor already reads for the
 * version label, so it must be set before construction.
 */
public class SettingsPage {
    /**
     * Root of the settings layout; every findViewById in the listeners goes through it. The
     * language list and about panels must sit in this same tree, or the casts and calls on the
     * lookup result fail.
     */
    private final View view;
    /**
     * One flag per editable field, true while the field's text differs from the value last stored
     * in UserModel. Slots are 0 email, 1 phone, 2 max payment, 3 city, 4 street, 5 psc, 6 sex, 7
     * firstname, 8 lastname, 9 name, 10 ico, 11 dic, 12 ic_dph, and 13 for the three password
     * fields together. Each change button sends a request only while its own slot is true.
     */
    private final Boolean[] edited;
    /**
     * Callback that the request helpers below run only from requestSuccess. The caller's flag
     * reset and UserModel update therefore happen only after the server has answered with success.
     */
    private interface UpdateListener {
        void onUpdate();
    }
    /**
     * Lets the spinner listener skip its first onItemSelected, which the setSelection during
     * construction triggers. After that first call it stays false.
     */
    boolean sex_init=true;
    /**
     * True while the language list is the page shown, so onBackPressed knows which panel to flip
     * back from. The language row click sets it and only onBackPressed clears it.
     */
    private Boolean position_lang=false;
    /**
     * Undoes whichever secondary page is open. When position_lang is false it flips back from the
     * about panel, because the about button never sets that field.
     */
    public void onBackPressed(){
        if(position_lang){
            ScandealAnimator.flipPageBack(view.findViewById(R.id.settings_layout),view.findViewById(R.id.language_list));
            position_lang=false;
        }else{
            ScandealAnimator.flipPageBack(view.findViewById(R.id.settings_layout),view.findViewById(R.id.about_layout));
        }
    }
    /**
     * Does all setup in one pass: navigation and link buttons, then field values, then watchers,
     * then per-field change buttons, and last the save button. Each value is written with setText
     * before its watcher is attached, so filling the form does not mark any field as edited.
     */
    public SettingsPage(View layout){
        view=layout;
        // A new LanguageAdapter is set on every open of the list. MainActivity.level_page is set
        // so that code elsewhere reading it sees that a settings sub page is showing.
        view.findViewById(R.id.language_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ListView list=SettingsPage.this.view.findViewById(R.id.language_list);
                list.setAdapter(new LanguageAdapter(MainActivity.activity));
                ScandealAnimator.flipPage(list,SettingsPage.this.view.findViewById(R.id.settings_layout));
                position_lang=true;
                MainActivity.level_page= LevelPage.Settings_sub_page;
            }
        });
        ((EditText)layout.findViewById(R.id.language_input)).setKeyListener(null);
        ((EditText)layout.findViewById(R.id.language_input)).setText(LocaleManager.getActualLang());
        // Flips to the about panel without touching position_lang. This is why onBackPressed
        // treats the false case as the about panel.
        layout.findViewById(R.id.about_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ScandealAnimator.flipPage(SettingsPage.this.view.findViewById(R.id.about_layout),SettingsPage.this.view.findViewById(R.id.settings_layout));
                MainActivity.level_page= LevelPage.Settings_sub_page;
            }
        });
        layout.findViewById(R.id.about_web).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The site link gets a slash and the LangApi() code appended. The terms and
                // business links below append the code with no slash, so any separator those links
                // need must already be in their string resources.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.activity.getString(R.string.web_url) + "/" + LocaleManager.LangApi()));
                MainActivity.activity.startActivity(browserIntent);
            }
        });
        // The three social links open fixed urls from string resources through ACTION_VIEW, with
        // no language suffix, and leave the choice of app to the system.
        layout.findViewById(R.id.about_facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentFacebook=new Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.activity.getString(R.string.about_url_facebook)));
                MainActivity.activity.startActivity(intentFacebook);
            }
        });
        layout.findViewById(R.id.about_instagram).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentInstagram=new Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.activity.getString(R.string.about_url_instagram)));
                MainActivity.activity.startActivity(intentInstagram);
            }
        });
        layout.findViewById(R.id.about_youtube).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentYoutube=new Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.activity.getString(R.string.about_url_youtube)));
                MainActivity.activity.startActivity(intentYoutube);
            }
        });
        layout.findViewById(R.id.about_tos_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The terms url is the string resource followed directly by the language code,
                // with no separator added.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.activity.getString(R.string.reg_terms_of_use_link) + LocaleManager.LangApi()));
                MainActivity.activity.startActivity(browserIntent);
            }
        });
        layout.findViewById(R.id.about_for_business).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.activity.getString(R.string.about_for_business_url) + LocaleManager.LangApi()));
                MainActivity.activity.startActivity(browserIntent);
            }
        });
        ((TextView)layout.findViewById(R.id.about_version)).setText(MainActivity.activity.getString(R.string.version)+" "+this.getVersion());
        View emailbtn=layout.findViewById(R.id.about_email);
        emailbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Targets one mail compose activity named by package and class. The data is the
                // support address from a string resource, and the intent carries a fixed subject
                // and a body with the user's title, name and id. If that activity is not
                // installed, the ActivityNotFoundException is caught and the click has no effect.
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setType("plain/text");
                    i.setData( Uri.parse(MainActivity.activity.getString(R.string.email)));
                    i.setClassName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
                    i.putExtra(Intent.EXTRA_SUBJECT,MainActivity.activity.getString(R.string.scandeal_podpora));
                    // Html.fromHtml turns the <br> tags into line breaks. The body therefore
                    // starts with an empty line, then the title and name, then a line with the
                    // user id.
                    i.putExtra(Intent.EXTRA_TEXT   , Html.fromHtml("<br>"+UserModel.getTitle()+" "+UserModel.getName()+"<br>ID: "+UserModel.getUserId()));
                    MainActivity.activity.startActivity(i);
                } catch(ActivityNotFoundException ex) {
                }
            }
        });
        // Boolean array elements start as null, and isEdited and every button handler unbox the
        // slots. The array is therefore filled with false before any watcher or click can read it.
        edited=new Boolean[14];
        Arrays.fill(edited, false);
        //ACCOUNT
        //Account ID
        ((TextView)layout.findViewById(R.id.settings_label_id)).setText(" "+UserModel.getUserId());
        //account e-mail
        ((EditText)layout.findViewById(R.id.settings_email)).setText(UserModel.getEmail());
        //account phone
        ((EditText)layout.findViewById(R.id.settings_phone)).setText(UserModel.getPhone());
        //maximum offline payment
        ((EditText)layout.findViewById(R.id.settings_max_payment)).setText(""+UserModel.getMaxPayment());
        //CONTRACTOR ADRESS
        //CITY
        ((EditText)layout.findViewById(R.id.settings_city)).setText(UserModel.getCity());
        //STREET
        ((EditText)layout.findViewById(R.id.settings_street)).setText(UserModel.getStreet());
        //PSC
        ((EditText)layout.findViewById(R.id.settings_psc)).setText(""+UserModel.getPsc());

        //CHANGE_HANDLERS
        ((EditText)layout.findViewById(R.id.settings_password)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // beforeTextChanged runs on every edit, including text set by code, so clearing
                // these fields after a successful password change also sets edited[13] for a
                // moment. The afterTextChanged check below takes it back down once all three
                // fields are empty.
                setEditedIcon(R.id.settings_button_cahnge_password);
                edited[13]=true;
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The password flag is cleared only when all three password fields are empty. For
                // example, with the current password typed and both new fields empty, it stays
                // set. Clearing the repeat field's error here removes a mismatch message left from
                // an earlier attempt.
                if(getText(R.id.settings_new_password_repeat).isEmpty() && getText(R.id.settings_new_password).isEmpty() && getText(R.id.settings_password).isEmpty()){
                    ((ImageView)view.findViewById(R.id.settings_button_cahnge_password)).setImageResource(R.drawable.ok_button);
                    view.findViewById(R.id.settings_button_cahnge_password).setClickable(false);
                    edited[13]=false;
                    ((EditText)view.findViewById(R.id.settings_new_password_repeat)).setError(null);
                }
            }
        });

        ((EditText)layout.findViewById(R.id.settings_new_password)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Same pattern as the current-password watcher. Each of the three watchers repeats
                // the all-empty check, so the order in which the user empties the fields does not
                // matter.
                setEditedIcon(R.id.settings_button_cahnge_password);
                edited[13]=true;
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(getText(R.id.settings_new_password_repeat).isEmpty() && getText(R.id.settings_new_password).isEmpty() && getText(R.id.settings_password).isEmpty()){
                    ((ImageView)view.findViewById(R.id.settings_button_cahnge_password)).setImageResource(R.drawable.ok_button);
                    view.findViewById(R.id.settings_button_cahnge_password).setClickable(false);
                    edited[13]=false;
                    ((EditText)view.findViewById(R.id.settings_new_password_repeat)).setError(null);
                }
            }
        });
        ((EditText)layout.findViewById(R.id.settings_new_password_repeat)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                setEditedIcon(R.id.settings_button_cahnge_password);
                edited[13]=true;
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(getText(R.id.settings_new_password_repeat).isEmpty() && getText(R.id.settings_new_password).isEmpty() && getText(R.id.settings_password).isEmpty()){
                    ((ImageView)view.findViewById(R.id.settings_button_cahnge_password)).setImageResource(R.drawable.ok_button);
                    view.findViewById(R.id.settings_button_cahnge_password).setClickable(false);
                    edited[13]=false;
                    ((EditText)view.findViewById(R.id.settings_new_password_repeat)).setError(null);
                }
            }
        });
        ((EditText)layout.findViewById(R.id.settings_email)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any keystroke marks the email as edited. Typing the stored address back in,
                // checked below with equals, returns the button to its idle state; any other text,
                // including an empty field, leaves edited[0] set.
                setEditedIcon(R.id.settings_button_cahnge_email);
                edited[0]=true;
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(getText(R.id.settings_email).equals(UserModel.getEmail())){
                    ((ImageView)view.findViewById(R.id.settings_button_cahnge_email)).setImageResource(R.drawable.ok_button);
                    view.findViewById(R.id.settings_button_cahnge_email).setClickable(false);
                    edited[0]=false;
                }
            }
        });
        ((EditText)layout.findViewById(R.id.settings_phone)).addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The phone, max payment, city, street and psc watchers below follow the same
                // set-on-edit, reset-on-match pattern, each with its own slot and button.
                setEditedIcon(R.id.settings_button_cahnge_phone);
                edited[1]=true;
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(getText(R.id.settings_phone).equals(UserModel.getPhone())){
                    ((ImageView)view.findViewById(R.id.settings_button_cahnge_phone)).setImageResource(R.drawable.ok_button);
                    view.findViewById(R.id.settings_button_cahnge_phone).setClickable(false);
                    edited[1]=false;
                }
            }

        });
        ((EditText)layout.findViewById(R.id.settings_max_payment)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                setEditedIcon(R.id.settings_button_cahnge_max_paymen);
                edited[2]=true;
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(getText(R.id.settings_max_payment).equals(UserModel.getMaxPayment())){
                    ((ImageView)view.findViewById(R.id.settings_button_cahnge_max_paymen)).setImageResource(R.drawable.ok_button);
                    view.findViewById(R.id.settings_button_cahnge_max_paymen).setClickable(false);
                    edited[2]=false;
                }
            }

        });
        ((EditText)layout.findViewById(R.id.settings_city)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                setEditedIcon(R.id.settings_button_cahnge_city);
                edited[3]=true;
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(getText(R.id.settings_city).equals(UserModel.getCity())){
                    ((ImageView)view.findViewById(R.id.settings_button_cahnge_city)).setImageResource(R.drawable.ok_button);
                    view.findViewById(R.id.settings_button_cahnge_city).setClickable(false);
                    edited[3]=false;
                }
            }
        });
        ((EditText)layout.findViewById(R.id.settings_street)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                setEditedIcon(R.id.settings_button_cahnge_street);
                edited[4]=true;
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(getText(R.id.settings_street).equals(UserModel.getStreet())){
                    ((ImageView)view.findViewById(R.id.settings_button_cahnge_street)).setImageResource(R.drawable.ok_button);
                    view.findViewById(R.id.settings_button_cahnge_street).setClickable(false);
                    edited[4]=false;
                }
            }
        });
        ((EditText)layout.findViewById(R.id.settings_psc)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                setEditedIcon(R.id.settings_button_cahnge_psc);
                edited[5]=true;
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(getText(R.id.settings_psc).equals(UserModel.getPsc())){
                    ((ImageView)view.findViewById(R.id.settings_button_cahnge_psc)).setImageResource(R.drawable.ok_button);
                    view.findViewById(R.id.settings_button_cahnge_psc).setClickable(false);
                    edited[5]=false;
                }
            }
        });
        //CONTRACTOR VALUES
        if(UserModel.getPravny_vztah()==0){
            // A Pravny_vztah of 0 hides groups 2 and 3 and sets up sex, firstname and lastname;
            // any other value hides group 1 and sets up name, ico, dic and ic_dph. Watchers are
            // attached only in the chosen branch. So slots 6 to 8, or 9 to 12, never become true
            // for the other branch, and its change buttons do nothing when clicked.
            layout.findViewById(R.id.settings_group_legal_2).setVisibility(View.GONE);
            layout.findViewById(R.id.settings_group_legal_3).setVisibility(View.GONE);
            ((Spinner)layout.findViewById(R.id.settings_spinner_sex)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // Attached before setSelection, so the selection made during construction reaches
                // this listener once and sex_init skips it.
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // the first call comes from the initial setSelection and is not a user edit
                    if(!sex_init){
                        setEditedIcon(R.id.settings_button_cahnge_sex);
                        edited[6]=true;
                    }else {
                        sex_init=false;

                    }
                    // Choosing the stored position again restores the idle icon whether or not
                    // this is the first call. For example, with 1 stored, picking 2 sets
                    // edited[6], and picking 1 afterwards clears it.
                    if(i==UserModel.getSex()) {
                        ((ImageView) SettingsPage.this.view.findViewById(R.id.settings_button_cahnge_sex)).setImageResource(R.drawable.ok_button);
                        SettingsPage.this.view.findViewById(R.id.settings_button_cahnge_sex).setClickable(false);
                        edited[6]=false;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            ((Spinner)layout.findViewById(R.id.settings_spinner_sex)).setSelection(UserModel.getSex());
            ((EditText)layout.findViewById(R.id.settings_firstname)).setText(UserModel.getFirstname());
            ((EditText)layout.findViewById(R.id.settings_firstname)).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Firstname and lastname watchers compare against UserModel's current values,
                    // which the change buttons update on success. A later retype of the saved
                    // value therefore counts as unchanged.
                    setEditedIcon(R.id.settings_button_cahnge_firstname);
                    edited[7]=true;
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if(getText(R.id.settings_firstname).equals(UserModel.getFirstname())){
                        ((ImageView)view.findViewById(R.id.settings_button_cahnge_firstname)).setImageResource(R.drawable.ok_button);
                        view.findViewById(R.id.settings_button_cahnge_firstname).setClickable(false);
                        edited[7]=false;
                    }
                }
            });
            ((EditText)layout.findViewById(R.id.settings_lastname)).setText(UserModel.getLastname());
            ((EditText)layout.findViewById(R.id.settings_lastname)).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    setEditedIcon(R.id.settings_button_cahnge_lastname);
                    edited[8]=true;
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if(getText(R.id.settings_lastname).equals(UserModel.getLastname())){
                        ((ImageView)view.findViewById(R.id.settings_button_cahnge_lastname)).setImageResource(R.drawable.ok_button);
                        view.findViewById(R.id.settings_button_cahnge_lastname).setClickable(false);
                        edited[8]=false;
                    }
                }
            });
        }else{
            layout.findViewById(R.id.settings_group_legal_1).setVisibility(View.GONE);
            ((EditText)layout.findViewById(R.id.settings_name)).setText(UserModel.getName());
            ((EditText)layout.findViewById(R.id.settings_name)).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // The name, ico, dic and ic_dph watchers each own one slot from 9 to 12 and
                    // compare with the matching UserModel getter.
                    setEditedIcon(R.id.settings_button_cahnge_name);
                    edited[9]=true;
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if(getText(R.id.settings_name).equals(UserModel.getName())){
                        ((ImageView)view.findViewById(R.id.settings_button_cahnge_name)).setImageResource(R.drawable.ok_button);
                        view.findViewById(R.id.settings_button_cahnge_name).setClickable(false);
                        edited[9]=false;
                    }
                }
            });
            ((EditText)layout.findViewById(R.id.settings_ico)).setText(UserModel.getIco());
            ((EditText)layout.findViewById(R.id.settings_ico)).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    setEditedIcon(R.id.settings_button_cahnge_ico);
                    edited[10]=true;
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if(getText(R.id.settings_ico).equals(UserModel.getIco())){
                        ((ImageView)view.findViewById(R.id.settings_button_cahnge_ico)).setImageResource(R.drawable.ok_button);
                        view.findViewById(R.id.settings_button_cahnge_ico).setClickable(false);
                        edited[10]=false;
                    }
                }
            });
            ((EditText)layout.findViewById(R.id.settings_dic)).setText(UserModel.getDic());
            ((EditText)layout.findViewById(R.id.settings_dic)).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    setEditedIcon(R.id.settings_button_cahnge_dic);
                    edited[11]=true;
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if(getText(R.id.settings_dic).equals(UserModel.getDic())){
                        ((ImageView)view.findViewById(R.id.settings_button_cahnge_dic)).setImageResource(R.drawable.ok_button);
                        view.findViewById(R.id.settings_button_cahnge_dic).setClickable(false);
                        edited[11]=false;
                    }
                }
            });
            ((EditText)layout.findViewById(R.id.settings_ic_dph)).setText(UserModel.getIc_dph());
            ((EditText)layout.findViewById(R.id.settings_ic_dph)).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    setEditedIcon(R.id.settings_button_change_ic_hpd);
                    edited[12]=true;
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if(getText(R.id.settings_ic_dph).equals(UserModel.getIc_dph())){
                        ((ImageView)view.findViewById(R.id.settings_button_change_ic_hpd)).setImageResource(R.drawable.ok_button);
                        view.findViewById(R.id.settings_button_change_ic_hpd).setClickable(false);
                        edited[12]=false;
                    }
                }
            });
        }
        // Both email checks always run. An empty address fails both and ends up showing the
        // invalid email message, because the second setError replaces the first. On success the
        // listener clears only the flag; this handler leaves UserModel's stored email unchanged.
        view.findViewById(R.id.settings_button_cahnge_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if(edited[0]){
                    boolean valid = true;
                    TextView emailView = view.findViewById(R.id.settings_email);
                    String email=emailView.getText().toString();
                    if (TextUtils.isEmpty(email)) {
                        emailView.setError(MainActivity.activity.getString(R.string.error_field_required));
                        valid = false;
                    }
                    if (!email.contains("@")) {
                        emailView.setError(MainActivity.activity.getString(R.string.error_invalid_email));
                        valid = false;
                    }
                    if(valid){
                        changeEmail(v, email, new UpdateListener() {
                            @Override
                            public void onUpdate() {
                                edited[0]=false;
                            }
                        });
                    }
                }
            }
        });
        // All three password checks run, so every failing field shows its error at once. For
        // example, current "abc", new "secret1" and repeat "secret2" mark the current field for
        // length and the repeat field for mismatch. Both passwords are sent only as the MD5 of a
        // salt string resource followed by the typed text.
        layout.findViewById(R.id.settings_button_cahnge_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if(edited[13]) {
                    String currpass = getText(R.id.settings_password), newpass = getText(R.id.settings_new_password), newpassrp = getText(R.id.settings_new_password_repeat);
                    boolean valid=true;
                    if (currpass.length() < 6) {
                        ((TextView) SettingsPage.this.view.findViewById(R.id.settings_password)).setError(MainActivity.activity.getString(R.string.error_passwords_length));
                        valid = false;
                    }
                    if (newpass.length() < 6) {
                        ((TextView) SettingsPage.this.view.findViewById(R.id.settings_new_password)).setError(MainActivity.activity.getString(R.string.error_passwords_length));
                        valid = false;
                    }
                    if (!newpassrp.equals(newpass)) {
                        ((TextView) SettingsPage.this.view.findViewById(R.id.settings_new_password_repeat)).setError(MainActivity.activity.getString(R.string.error_passwords_dont_match));
                        valid = false;
                    }
                    if(valid){
                        //send request
                        changePassword(view,ApiRestClient.hashMD5(MainActivity.activity.getResources().getString(R.string.forbis_salt)+currpass),ApiRestClient.hashMD5(MainActivity.activity.getResources().getString(R.string.forbis_salt)+newpass));
                    }

                }
            }
        });
        // edited[2] is cleared before changeMaxPayment is called. If that call throws
        // NumberFormatException, the exception is caught and ignored, and the flag stays cleared.
        view.findViewById(R.id.settings_button_cahnge_max_paymen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if(edited[2]){
                    final String m_payment = getText(R.id.settings_max_payment);
                    updateProfile(v, "max_payment_price", m_payment, new UpdateListener() {
                        @Override
                        public void onUpdate() {
                            try {
                                edited[2]=false;
                                UserModel.changeMaxPayment(m_payment);
                            }catch(NumberFormatException ignored){

                            }
                        }
                    });
                }
            }
        });
        view.findViewById(R.id.settings_button_cahnge_sex).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if(edited[6]){
                    // The value sent is getSelectedItemId cast to int and written as a decimal
                    // string. UserModel.changeSex receives the same number.
                    final int sex=(int) ((Spinner)SettingsPage.this.view.findViewById(R.id.settings_spinner_sex)).getSelectedItemId();
                    updateProfile(v, "sex", ""+sex, new UpdateListener() {
                        @Override
                        public void onUpdate() {
                            try {
                                edited[6]=false;
                                UserModel.changeSex(sex);
                            }catch(NumberFormatException ignored){

                            }
                        }
                    });
                }
            }
        });
        // Shows a confirmation dialog with the typed number first. Yes starts the change request;
        // the edit button only closes the dialog so the number can be corrected. UserModel and
        // edited[1] change only after the SMS code is confirmed, because the listener is passed
        // through changePhone into afterChangePhone.
        view.findViewById(R.id.settings_button_cahnge_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if(edited[1]) {
                    final String phone_number = getText(R.id.settings_phone);
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.activity);
                    builder.setMessage(MainActivity.activity.getString(R.string.reg_message_text1)+"\n\n"+getText(R.id.settings_phone)+"\n\n"+MainActivity.activity.getString(R.string.reg_message_text2));
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            changePhone(v, phone_number, new UpdateListener() {
                                @Override
                                public void onUpdate() {
                                    UserModel.changePhone(phone_number);
                                    edited[1]=false;
                                }
                            });
                        }
                    });
                    builder.setNegativeButton(R.string.reg_edit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
                    builder.create().show();
                }
            }
        });
        view.findViewById(R.id.settings_button_cahnge_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if(edited[9]){
                    // The name, firstname and lastname updates also call refresHeader right after
                    // changing UserModel, so the activity header can show the new value.
                    final String name = getText(R.id.settings_name);
                    updateProfile(v,"nazov" , name, new UpdateListener() {
                        @Override
                        public void onUpdate() {
                            UserModel.changeName(name);
                            edited[9]=false;
                            MainActivity.activity.refresHeader();
                        }
                    });
                }
            }
        });
        view.findViewById(R.id.settings_button_cahnge_firstname).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if(edited[7]){
                    final String firstname = getText(R.id.settings_firstname);
                    updateProfile(v, "firstname", firstname, new UpdateListener() {
                        @Override
                        public void onUpdate() {
                            UserModel.changeFirstname(firstname);
                            edited[7]=false;
                            MainActivity.activity.refresHeader();
                        }
                    });
                }
            }
        });
        view.findViewById(R.id.settings_button_cahnge_lastname).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if(edited[8]){
                    final String lastname = getText(R.id.settings_lastname);
                    updateProfile(v, "lastname", lastname, new UpdateListener() {
                        @Override
                        public void onUpdate() {
                            UserModel.changeLastname(lastname);
                            edited[8]=false;
                            MainActivity.activity.refresHeader();
                        }
                    });
                }
            }
        });
        view.findViewById(R.id.settings_button_cahnge_city).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if(edited[3]){
                    final String city = getText(R.id.settings_city);
                    // The attribute keys are fixed strings, such as mesto here and ulica for
                    // street. They differ from the UserModel method names and are what the
                    // changeProfileByAttributeName call receives.
                    updateProfile(v, "mesto", city, new UpdateListener() {
                        @Override
                        public void onUpdate() {
                            UserModel.changeCity(city);
                            edited[3]=false;
                        }
                    });
                }
            }
        });
        view.findViewById(R.id.settings_button_cahnge_street).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if(edited[4]){
                    final String street = getText(R.id.settings_street);
                    updateProfile(v, "ulica", street, new UpdateListener() {
                        @Override
                        public void onUpdate() {
                            UserModel.changeStreet(street);
                            edited[4]=false;
                        }
                    });
                }
            }
        });
        view.findViewById(R.id.settings_button_cahnge_psc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if(edited[5]){
                    final String psc = getText(R.id.settings_psc);
                    updateProfile(v, "psc", psc, new UpdateListener() {
                        @Override
                        public void onUpdate() {
                            // Unlike most handlers, this one clears the flag before calling
                            // changePsc, as the max payment handler also does.
                            edited[5]=false;
                            UserModel.changePsc(psc);
                        }
                    });
                }
            }
        });
        view.findViewById(R.id.settings_button_cahnge_ico).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if(edited[10]){
                    final String ico = getText(R.id.settings_ico);
                    updateProfile(v, "ico", ico, new UpdateListener() {
                        @Override
                        public void onUpdate() {
                            UserModel.changeIco(ico);
                            edited[10]=false;
                        }
                    });
                }
            }
        });
        view.findViewById(R.id.settings_button_change_ic_hpd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if(edited[12]){
                    final String ic_hpd = getText(R.id.settings_ic_dph);
                    updateProfile(v, "ic_hpd", ic_hpd, new UpdateListener() {
                        @Override
                        public void onUpdate() {
                            UserModel.changeIc_dph(ic_hpd);
                            edited[12]=false;
                        }
                    });
                }
            }
        });
        view.findViewById(R.id.settings_button_cahnge_dic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if(edited[11]){
                    final String dic = getText(R.id.settings_dic);
                    updateProfile(v, "dic", dic, new UpdateListener() {
                        @Override
                        public void onUpdate() {
                            UserModel.changeDic(dic);
                            edited[11]=false;
                        }
                    });
                }
            }
        });
        // Asks for phone confirmation only when the phone was edited, then runs the full-form
        // updateProfile(); with no phone edit it saves directly. Cancelling the dialog leaves all
        // flags and fields as they are.
        view.findViewById(R.id.settings_button_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(edited[1]){
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.activity);
                    builder.setMessage(MainActivity.activity.getString(R.string.reg_message_text1)+"\n\n"+getText(R.id.settings_phone)+"\n\n"+MainActivity.activity.getString(R.string.reg_message_text2));
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            updateProfile();
                        }
                    });
                    builder.setNegativeButton(R.string.reg_edit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
                    builder.create().show();}else{
                    updateProfile();
                }
            }
        });
    }


    /**
     * Marks a change button as having unsaved changes.
     * @param id button ID
     */
    private void setEditedIcon(int id){
        // Clickability is set here and cleared on success or when the text matches the stored
        // value again, so the check icon and clickability always change together.
        view.findViewById(id).setClickable(true);
        ((ImageView)view.findViewById(id)).setImageResource(R.drawable.check_button);
    }
    /**
     * Works for EditText as well, since EditText extends TextView. The id must exist under view,
     * or the lookup returns null and this call throws.
     */
    private String getText(int id){
        return ((TextView)view.findViewById(id)).getText().toString();
    }
    /**
     * Sends one attribute to changeProfileByAttributeName. On success the listener runs first;
     * then v, which must be the ImageView button that was clicked, goes back to the ok icon and
     * stops taking clicks. Both values are concatenated with an empty string, so a null would be
     * sent as the text null.
     */
    private void updateProfile(final View v, String attributeName, String newValue, final UpdateListener listener){
        RequestParams params=new RequestParams();
        params.put("attributeName", ""+attributeName);
        params.put("newValue", ""+newValue);
        ApiRestClient.post(MainActivity.activity, "changeProfileByAttributeName", params, new ApiResponseHandler(MainActivity.activity) {
            @Override
            public void requestSuccess(JSONObject response) {
                super.requestSuccess(response);
                listener.onUpdate();
                ((ImageView)v).setImageResource(R.drawable.ok_button);
                v.setClickable(false);
            }
        });
    }
    /**
     * Posts the new address to requestEmailChange, a different call from the attribute update. On
     * success it runs the listener and resets the email button.
     */
    private void changeEmail(final View v, String email, final UpdateListener listener){
        RequestParams params=new RequestParams();
        params.put("email",email);
        ApiRestClient.post(MainActivity.activity, "requestEmailChange", params, new ApiResponseHandler(MainActivity.activity) {
            @Override
            public void requestSuccess(JSONObject response) {
                super.requestSuccess(response);
                listener.onUpdate();
                ((ImageView)v).setImageResource(R.drawable.ok_button);
                v.setClickable(false);
            }
        });
    }
    /**
     * Receives values that are already hashed. On success it empties all three password fields,
     * which fires their watchers, and then sets edited[13] to false explicitly, so the flag ends
     * cleared whatever the watchers did in between.
     */
    private void changePassword(final View v, String currpass, final String newpass){
        RequestParams params=new RequestParams();
        params.put("newpass", newpass);
        params.put("currpass", currpass);
        ApiRestClient.post(MainActivity.activity, "changePassword", params, new ApiResponseHandler(MainActivity.activity) {
            @Override
            public void requestSuccess(JSONObject response) {
                super.requestSuccess(response);
                ((TextView) SettingsPage.this.view.findViewById(R.id.settings_password)).setText("");
                ((TextView) SettingsPage.this.view.findViewById(R.id.settings_new_password)).setText("");
                ((TextView) SettingsPage.this.view.findViewById(R.id.settings_new_password_repeat)).setText("");
                ((ImageView)v).setImageResource(R.drawable.ok_button);
                v.setClickable(false);
                edited[13]=false;
            }
        });
    }
    /**
     * Only asks the server to start the change. The number takes effect locally only after the SMS
     * step in afterChangePhone is confirmed.
     */
    private void changePhone(final View v, final String phone, final UpdateListener listener){
        RequestParams params=new RequestParams();
        params.put("phoneNumber",phone);
        ApiRestClient.post(MainActivity.activity, "requestPhoneNumberChange", params, new ApiResponseHandler(MainActivity.activity) {
            @Override
            public void requestSuccess(JSONObject response) {
                super.requestSuccess(response);
                afterChangePhone(v, phone, listener);
            }
        });
    }
    /**
     * Adds the step-two layout as a fragment over main_layout and puts it on the back stack. Its
     * verify button sends the typed code with the phone number to confirmPhoneNumberChange. The
     * listener may be null; this happens when the call comes from the full-form save.
     */
    private void afterChangePhone(final View v, final String phone, final UpdateListener listener){
        android.app.FragmentManager fragmentManager=MainActivity.activity.getFragmentManager();
        android.app.FragmentTransaction fragmentTransaction=fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.main_layout, CustomFragment.CreateFragment(R.layout.fragment_registration_step_two, new CustomFragment.onCreateFragmentDelegate() {
            @Override
            public void run(View view) {
                view.findViewById(R.id.reg_label1).setVisibility(View.GONE);
                final TextView sms_codeTextView = view.findViewById(R.id.reg_verify_code);
                view.findViewById(R.id.reg_button_verify).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View verifyButton) {
                        String sms_code = sms_codeTextView.getText().toString();
                        // Codes shorter than 4 characters are rejected with an alert and nothing
                        // is sent. For example, "123" shows the alert, while "1234" is posted.
                        if (sms_code.isEmpty() || sms_code.length() < 4) {
                            MainActivity.activity.showAlertDialog(R.string.app_name, R.string.sms_code_wrong, R.string.ok);
                        } else {
                            RequestParams registation_3_params = new RequestParams();
                            registation_3_params.put("phone_number", phone);
                            registation_3_params.put("sms_code", sms_code);
                            ApiRestClient.post(MainActivity.activity, "confirmPhoneNumberChange", registation_3_params, new ApiResponseHandler(MainActivity.activity) {
                                @Override
                                public void requestSuccess(JSONObject response) {
                                    super.requestSuccess(response);
                                    // After confirmation the fragment is popped and the phone
                                    // button returns to idle. The listener, when present, applies
                                    // the new number to UserModel and clears edited[1].
                                    MainActivity.activity.getFragmentManager().popBackStack();
                                    ((ImageView)v).setImageResource(R.drawable.ok_button);
                                    v.setClickable(false);
                                    ((TextView) SettingsPage.this.view.findViewById(R.id.settings_password)).setError(null);
                                    ((TextView) SettingsPage.this.view.findViewById(R.id.settings_password)).setError(null);
                                    ((TextView) SettingsPage.this.view.findViewById(R.id.settings_password)).setError(null);
                                    if(listener!=null){
                                        listener.onUpdate();
                                    }
                                }
                            });
                        }

                    }
                });
            }

            @Override
            public void onResume(View view) {

            }
        }));

        // Putting the transaction on the back stack is what lets popBackStack in the success
        // handler, or the back key, remove this fragment.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }
    /**
     * Full-form save, which does nothing if no flag is set. Max payment, street, city and psc are
     * always sent, along with every field of the branch chosen by Pravny_vztah, whether edited or
     * not. Password, email and phone are added only when their flags are set and their checks
     * pass.
     */
    public void updateProfile(){
        if(!isEdited()){
            return;
        }
        final RequestParams params=new RequestParams();
        params.put("max_payment_price", getText(R.id.settings_max_payment));
        params.put("ulica",getText(R.id.settings_street));
        params.put("mesto", getText(R.id.settings_city));
        params.put("psc", getText(R.id.settings_psc));
        // Key names here differ from the single-attribute calls: name rather than nazov, and
        // ic_dph for the tax field. The chosen branch must match the one set up in the
        // constructor, which tested the same value.
        if(UserModel.getPravny_vztah()==0) {
            params.put("lastname", getText(R.id.settings_lastname));
            params.put("firstname", getText(R.id.settings_firstname));
            params.put("sex", "" + ((int) ((Spinner) view.findViewById(R.id.settings_spinner_sex)).getSelectedItemId()));
        }
        else{
            params.put("name", getText(R.id.settings_name));
            params.put("ico",getText(R.id.settings_ico));
            params.put("dic", getText(R.id.settings_dic));
            params.put("ic_dph", getText(R.id.settings_ic_dph));
        }
        String currpass;
        String newpass;
        String newpassrp;
        // A failed password check returns before any request is made, leaving all flags and fields
        // as they are so the user can correct them and save again. The checks and the salted MD5
        // hashing are the same as on the password button.
        if(edited[13]){
            currpass = getText(R.id.settings_password);
            newpass = getText(R.id.settings_new_password);
            newpassrp = getText(R.id.settings_new_password_repeat);
            boolean valid=true;
            if (currpass.length() < 6){
                ((TextView) SettingsPage.this.view.findViewById(R.id.settings_password)).setError(MainActivity.activity.getString(R.string.error_passwords_length));
                valid=false;
            }
            if (newpass.length() < 6){
                ((TextView) SettingsPage.this.view.findViewById(R.id.settings_new_password)).setError(MainActivity.activity.getString(R.string.error_passwords_length));
                valid=false;
            }
            if(!newpassrp.equals(newpass)){
                ((TextView) SettingsPage.this.view.findViewById(R.id.settings_new_password_repeat)).setError(MainActivity.activity.getString(R.string.error_passwords_dont_match));
                valid=false;
            }
            if(valid){
                params.put("newpass", ApiRestClient.hashMD5(MainActivity.activity.getResources().getString(R.string.forbis_salt) + newpass));
                params.put("currpass", ApiRestClient.hashMD5(MainActivity.activity.getResources().getString(R.string.forbis_salt) + currpass));
            }else{
                return;
            }
        }
        // Unlike the email button, each failing email check returns at once, so only the first
        // matching message is shown.
        if(edited[0]){
            TextView emailView = view.findViewById(R.id.settings_email);
            String email=emailView.getText().toString();
            if (TextUtils.isEmpty(email)) {
                emailView.setError(MainActivity.activity.getString(R.string.error_field_required));
                return;
            }
            if (!email.contains("@")) {
                emailView.setError(MainActivity.activity.getString(R.string.error_invalid_email));
                return;
            }
            params.put("email",email);
        }
        // The phone is sent here with no SMS request of its own. The SMS fragment opens only after
        // this request succeeds.
        if(edited[1]){
            params.put("phone",getText(R.id.settings_phone));
        }

        // On success, each button of the visible fields is reset and UserModel is updated from the
        // current field text, not from the response.
        ApiRestClient.post(MainActivity.activity, "updateProfile", params, new ApiResponseHandler(MainActivity.activity) {
            @Override
            public void requestSuccess(JSONObject response) {
                super.requestSuccess(response);
                // Flags are read in this handler before discardChanges at its end. Clearing the
                // password fields only touches slot 13, so the phone and email checks below still
                // see their original values.
                if(edited[13]){
                    ((ImageView)view.findViewById(R.id.settings_button_cahnge_password)).setImageResource(R.drawable.ok_button);
                    view.findViewById(R.id.settings_button_cahnge_password).setClickable(false);
                    ((TextView) SettingsPage.this.view.findViewById(R.id.settings_password)).setText("");
                    ((TextView) SettingsPage.this.view.findViewById(R.id.settings_new_password)).setText("");
                    ((TextView) SettingsPage.this.view.findViewById(R.id.settings_new_password_repeat)).setText("");

                }
                ((ImageView)view.findViewById(R.id.settings_button_cahnge_max_paymen)).setImageResource(R.drawable.ok_button);
                view.findViewById(R.id.settings_button_cahnge_max_paymen).setClickable(false);
                UserModel.changeMaxPayment(getText(R.id.settings_max_payment));
                ((ImageView)view.findViewById(R.id.settings_button_cahnge_street)).setImageResource(R.drawable.ok_button);
                view.findViewById(R.id.settings_button_cahnge_street).setClickable(false);
                UserModel.changeStreet(getText(R.id.settings_street));
                ((ImageView)view.findViewById(R.id.settings_button_cahnge_city)).setImageResource(R.drawable.ok_button);
                view.findViewById(R.id.settings_button_cahnge_city).setClickable(false);
                UserModel.changeCity(getText(R.id.settings_city));
                ((ImageView)view.findViewById(R.id.settings_button_cahnge_psc)).setImageResource(R.drawable.ok_button);
                view.findViewById(R.id.settings_button_cahnge_psc).setClickable(false);
                UserModel.changePsc(getText(R.id.settings_psc));
                // Uses the same Pravny_vztah test as when the request was built, so the UserModel
                // fields updated here match the keys that were sent.
                if(UserModel.getPravny_vztah()==0) {
                    ((ImageView)view.findViewById(R.id.settings_button_cahnge_lastname)).setImageResource(R.drawable.ok_button);
                    view.findViewById(R.id.settings_button_cahnge_lastname).setClickable(false);
                    UserModel.changeLastname(getText(R.id.settings_lastname));
                    ((ImageView)view.findViewById(R.id.settings_button_cahnge_firstname)).setImageResource(R.drawable.ok_button);
                    view.findViewById(R.id.settings_button_cahnge_firstname).setClickable(false);
                    UserModel.changeFirstname(getText(R.id.settings_firstname));
                    ((ImageView)view.findViewById(R.id.settings_button_cahnge_sex)).setImageResource(R.drawable.ok_button);
                    view.findViewById(R.id.settings_button_cahnge_sex).setClickable(false);
                    UserModel.changeSex((int) ((Spinner) view.findViewById(R.id.settings_spinner_sex)).getSelectedItemId());


                }
                else{
                    ((ImageView)view.findViewById(R.id.settings_button_cahnge_name)).setImageResource(R.drawable.ok_button);
                    view.findViewById(R.id.settings_button_cahnge_name).setClickable(false);
                    UserModel.changeName(getText(R.id.settings_name));
                    ((ImageView)view.findViewById(R.id.settings_button_cahnge_dic)).setImageResource(R.drawable.ok_button);
                    view.findViewById(R.id.settings_button_cahnge_dic).setClickable(false);
                    UserModel.changeDic(getText(R.id.settings_dic));
                    ((ImageView)view.findViewById(R.id.settings_button_cahnge_ico)).setImageResource(R.drawable.ok_button);
                    view.findViewById(R.id.settings_button_cahnge_ico).setClickable(false);
                    UserModel.changeIco(getText(R.id.settings_ico));
                    ((ImageView)view.findViewById(R.id.settings_button_change_ic_hpd)).setImageResource(R.drawable.ok_button);
                    view.findViewById(R.id.settings_button_change_ic_hpd).setClickable(false);
                    UserModel.changeIc_dph(getText(R.id.settings_ic_dph));
                }
                // Opens the SMS fragment with a null listener, so this path never calls
                // UserModel.changePhone. After confirmation only the phone button is reset.
                if(edited[1]){
                    afterChangePhone(view.findViewById(R.id.settings_button_cahnge_phone), getText(R.id.settings_phone),null);
                }
                if(edited[0]){
                    ((ImageView)view.findViewById(R.id.settings_button_cahnge_email)).setImageResource(R.drawable.ok_button);
                    view.findViewById(R.id.settings_button_cahnge_email).setClickable(false);
                }
                // Runs last, after every flag check above, and clears all fourteen slots.
                discardChanges();
            }
        });
    }
    /**
     * Returns true as soon as any slot is set. It relies on the array having been filled with
     * false, because a null slot would throw on unboxing.
     */
    public boolean isEdited(){
        for(Boolean b:edited){
            if(b){
                return true;
            }
        }
        return false;
    }
    /**
     * Resets only the flags; field text, icons and UserModel are left alone. isEdited then returns
     * false even if a field still differs, until that field is typed in again.
     */
    public void discardChanges(){
        for(int i=0;i<edited.length;i++){
            edited[i]=false;
        }
    }
    /**
     * Reads versionName of this app's own package. On NameNotFoundException the empty string is
     * returned, so the about label shows only the version string and a space.
     */
    public String getVersion() {
        PackageManager manager = MainActivity.activity.getPackageManager();
        PackageInfo info;
        String version="";
        try {
            info = manager.getPackageInfo(
                    MainActivity.activity.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {}
        return version;
    }

}
