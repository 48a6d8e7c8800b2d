/*
 * Login screen that takes an email or phone number and a password, with a remember-password
 * checkbox, a reset-password link and a Facebook login button set up for the FacebookLoginActivity
 * base. onCreate restores the last login, the stored login list for autocomplete and the remember
 * flag from AppPreferences. When remembering, the password field shows only asterisks, and
 * passIsLoad sends the login button and keyboard Done to the no-argument loginHelper.login().
 * Otherwise attemptLogin validates both fields and passes them to loginHelper.login(email,
 * password, remember). Editing either field drops the placeholder, and Back restarts
 * SplashActivity.
 */
package com.ralrorel.scandeal.activities;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.login.widget.LoginButton;
import com.ralrorel.scandeal.R;
import com.ralrorel.scandeal.helpers.AppPreferences;
import com.ralrorel.scandeal.helpers.FacebookLoginActivity;
import com.ralrorel.scandeal.helpers.LocaleManager;
import com.ralrorel.scandeal.helpers.LoginHelper;
import com.ralrorel.scandeal.pushnotifications.PushBroadcastReceiver;

import java.util.Collections;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends FacebookLoginActivity {

	/**
	 * Obtained in onCreate with the stored remember flag, and receives every login call from this
	 * screen.
	 */
	private LoginHelper loginHelper;
	/**
	 * Current checkbox state, which attemptLogin passes on to the login helper.
	 */
	private boolean remember;
	private AutoCompleteTextView m_editText_email;
	private EditText m_editText_password;
	/**
	 * True while the password field holds only the masked placeholder for a remembered password.
	 * The login button and the keyboard's Done then call loginHelper.login() without arguments
	 * instead of sending the field text.
	 */
	private boolean passIsLoad;
	/**
	 * Number of asterisks shown for a remembered password, read from the "password_len"
	 * preference.
	 */
	private int v_password_len;
	private AppPreferences preferences = AppPreferences.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Records this screen's name in the receiver's static activity field.
		PushBroadcastReceiver.activity="LoginActivity";
		setContentView(R.layout.activity_login);
		ActionBar ab = this.getActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
		}

		// "emails" holds earlier logins separated by '|' and feeds the autocomplete list.
		// "lastemail" prefills the login field.
		String emails=preferences.getString("emails");
		String last_email=preferences.getString("lastemail");
		this.remember = this.preferences.getBoolean("rememberpassword");

		this.loginHelper = LoginHelper.getInstance(this, this.remember);
		this.m_editText_email = findViewById(R.id.log_input_phone_email);
		m_editText_password = findViewById(R.id.log_input_password);
		findViewById(R.id.log_button_login).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v) {
				if (passIsLoad)
					loginHelper.login();
				else
					attemptLogin();
			}
		});
		findViewById(R.id.log_checkbox_image).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Unchecking is saved at once. Checking first asks for confirmation, and then
				// changes only the in-memory flag and the icon, leaving the stored
				// "rememberpassword" value as it is here.
				if (LoginActivity.this.remember) {
					LoginActivity.this.remember = false;
					preferences.setBoolean("rememberpassword",false);
					((ImageView) v).setImageResource(R.drawable.check_button);
				} else
					showAlertDialog(R.string.warning, R.string.log_remember_warning, R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							LoginActivity.this.remember = true;
							((ImageView) findViewById(R.id.log_checkbox_image)).setImageResource(R.drawable.ok_button);
						}
					});
			}
		});
		if (remember)

		{
			passIsLoad = true;
			((ImageView) findViewById(R.id.log_checkbox_image)).setImageResource(R.drawable.ok_button);
			// Only the stored length is shown, masked
			this.v_password_len =preferences.getInt("password_len");
			// With a stored length of 8 the field shows "********". The stored password itself is
			// not put in the field.
			StringBuilder s = new StringBuilder();
			for (int i = 0; i < v_password_len; ++i) {
				s.append("*");
			}
			m_editText_password.setText(s.toString());
		} else

		{
			this.passIsLoad = false;
			((ImageView) findViewById(R.id.log_checkbox_image)).setImageResource(R.drawable.check_button);
			// When the password is not remembered, the stored password is cleared as the screen
			// opens.
			this.preferences.setString("password","");
		}

		// Both fields are filled before their text watchers are attached below, so these initial
		// setText calls neither clear the password nor reset passIsLoad.
		m_editText_email.setText(last_email);
		// Splits on a literal pipe; the escape is needed because split takes a regex. For example
		// "a|b" gives two suggestions.
		final String[] emailArray = emails.split("\\|");
		ArrayAdapter adapter = new ArrayAdapter<String>(LoginActivity.this, android.R.layout.simple_list_item_1, emailArray);

		m_editText_email.setAdapter(adapter);
		// AutoCompleteTextView treats thresholds below 1 as 1, so suggestions appear after the
		// first typed character.
		m_editText_email.setThreshold(0);
		m_editText_email.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(final Editable s) {

			}

			public void beforeTextChanged(final CharSequence s, final int start,
										  final int count, final int after) {
			}

			public void onTextChanged(final CharSequence s, final int start,
									  final int before, final int count) {
				// Typing exactly "09" is rewritten to "+4219" with the cursor at the end. The
				// rewrite re-enters this watcher with "+4219", which does not match, so it does
				// not loop.
				if (s.toString().equals("09")) {
					m_editText_email.setText("+4219");
					m_editText_email.setSelection(m_editText_email.length());
				}
				// Any change to the login clears the password. If the remembered placeholder was
				// shown, the password watcher below also resets passIsLoad, so the no-argument
				// login is no longer used once the login text changes.
				m_editText_password.setText("");
			}
		});

		m_editText_password.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				// The first edit of the placeholder wipes it completely and switches to normal
				// validated login. passIsLoad is cleared before setText, so the nested callback
				// that setText triggers does nothing.
				if (passIsLoad) {

					passIsLoad = false;
					m_editText_password.setText("");
				}
			}
		});
		final InputMethodManager inputManager = (InputMethodManager)
				getSystemService(INPUT_METHOD_SERVICE);
		// Hides the keyboard for both fields as the screen opens.
		inputManager.hideSoftInputFromWindow(m_editText_password.getWindowToken(), 0);
		inputManager.hideSoftInputFromWindow(m_editText_email.getWindowToken(), 0);



		findViewById(R.id.login_reset_password).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the reset page in a browser and appends the app language as the _lang
				// query parameter.
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.reset_password_url)+"?_lang="+LocaleManager.LangApi()));
				startActivity(myIntent);

			}
		});

		m_editText_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// Done on the password keyboard acts like the login button and returns true to
				// consume the action. Other actions fall through.
				if (id == EditorInfo.IME_ACTION_DONE) {
					if (passIsLoad)
						loginHelper.login();
					else
						attemptLogin();

					return true;
				}
				return false;
			}
		});

		// Any Throwable while setting up the Facebook button is caught and ignored, so the rest of
		// the screen still opens.
		try {
			loginButton = findViewById(R.id.log_fb_button_login);
			loginButton.setReadPermissions(Collections.singletonList("email"));
		} catch (Throwable e) {
		}

		// The base class onCreate runs last, after the layout is set and loginButton is assigned.
		super.onCreate(savedInstanceState);
	}

	/**
	 * Attempts to sign in or register the account specified by the login form.
	 * If there are form errors (missing fields, too short password), the
	 * errors are presented and no actual login attempt is made.
	 */
	public void attemptLogin() {
		final InputMethodManager inputManager = (InputMethodManager)
				getSystemService(INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(m_editText_password.getWindowToken(), 0);
		inputManager.hideSoftInputFromWindow(m_editText_email.getWindowToken(), 0);


		// Reset errors
		m_editText_email.setError(null);
		m_editText_password.setError(null);

		// Store values at the time of the login attempt.
		String email = m_editText_email.getText().toString();
		String password = m_editText_password.getText().toString();

		// cancel records any validation failure. focusView ends on the last failing field checked,
		// so when both fields are invalid the login field gets focus.
		boolean cancel = false;
		View focusView = null;

		// Check for a valid password.
		if (TextUtils.isEmpty(password)) {
			m_editText_password.setError(getString(R.string.error_field_required));
			focusView = m_editText_password;
			cancel = true;
		} else if (password.length() < 3) {
			m_editText_password.setError(getString(R.string.error_invalid_password));
			focusView = m_editText_password;
			cancel = true;
		}


		// Check that an email or phone number was entered.
		if (TextUtils.isEmpty(email)) {
			m_editText_email.setError(getString(R.string.error_field_required));
			focusView = m_editText_email;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't attempt login and focus the
			// form field with an error.
			focusView.requestFocus();
		} else {
			// Reached only with a non-empty login and a password of at least 3 characters.
			this.loginHelper.login(email,password,remember);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(event!=null) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					// Back opens SplashActivity in a fresh task (NEW_TASK with CLEAR_TASK drops
					// the existing stack), forwards this screen's extras, adds action=1, then
					// finishes this activity.
					Intent i = new Intent(this, SplashActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					Bundle extras = this.getIntent().getExtras();
					if (extras != null) {
						i.putExtras(extras);
					}
					i.putExtra("action", 1);
					startActivity(i);
					finish();
					System.gc();
					break;
			}
		}
		return super.onKeyDown(keyCode, event);
	}


	@Override
	public void onResume() {
		super.onResume();
		// The title is set again on every resume.
		this.setTitle(R.string.login);

	}

}
