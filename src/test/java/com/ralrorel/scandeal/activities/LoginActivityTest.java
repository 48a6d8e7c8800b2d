/*
 * Tests LoginActivity reached from the launcher: a customer login and the preferences it writes,
 * input errors and a server refusal that keep the screen, a cashier login into
 * TerminalMainActivity, the remember-password flow, and the reset-password link. openLogin is also
 * used by other tests; it taps the launcher's login button and builds LoginActivity from the
 * intent the launcher started. Before each test the remembered password is cleared, and location
 * permission is granted so MainActivity opens without a prompt. AppPreferences is a singleton, so
 * what one test stores is still there for the next.
 */
package com.ralrorel.scandeal.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.facebook.FacebookSdk;
import com.ralrorel.scandeal.R;
import com.ralrorel.scandeal.TestSupport;
import com.ralrorel.scandeal.customer.activities.MainActivity;
import com.ralrorel.scandeal.helpers.AppPreferences;
import com.ralrorel.scandeal.helpers.LocaleManager;
import com.ralrorel.scandeal.models.PokladnaModel;
import com.ralrorel.scandeal.models.UserModel;
import com.ralrorel.scandeal.terminal.activities.TerminalMainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginActivityTest
{
	private final AppPreferences preferences = AppPreferences.getInstance();

	@Before
	public void noRememberedLogin()
	{
		FacebookSdk.setProfile(null, null, null);
		preferences.setBoolean("rememberpassword", false);
		// The flag and the stored password are cleared together, so no saved password from an
		// earlier test is used.
		preferences.setString("password", "");
		preferences.setBoolean("second_run", true);
		// Granted before, so MainActivity starts no permission request of its own.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	@Test
	public void customerLogsInFromTheLauncher() throws Exception
	{
		TestSupport.Customer customer = TestSupport.registerCustomer();
		// An earlier e-mail is placed in the list, so the test can show that the new one is
		// appended rather than replacing it.
		preferences.setString("emails", "old@test.example");
		LoginActivity login = openLogin();
		type(login, customer.email, customer.password);
		TestSupport.screenshot(login, "login");
		login.findViewById(R.id.log_button_login).performClick();
		Activity main = TestSupport.next(login);

		assertTrue(main instanceof MainActivity);
		// The first name is the first word of the registered name.
		assertEquals(customer.name.split(" ")[0], UserModel.getFirstname());
		TestSupport.screenshot(main, "main_after_login");
		assertEquals(customer.email, preferences.getString("lastemail"));
		assertEquals("old@test.example|" + customer.email, preferences.getString("emails"));
		assertEquals(UserModel.getUserId(), preferences.getString("id_customer"));
		assertFalse(preferences.getString("id_customer").isEmpty());

		// A reply with a field missing or null maps the rest and keeps nothing of the last user.
		UserModel.MapUserInfo(new JSONObject("{userid: '9', max_payment: null, email: 'next@test.example'}"));
		assertEquals("next@test.example", UserModel.getEmail());
		assertEquals("", UserModel.getFirstname());
	}

	@Test
	public void wrongOrMissingInputKeepsTheScreen() throws Exception
	{
		TestSupport.Customer customer = TestSupport.registerCustomer();
		LoginActivity login = openLogin();
		EditText email = login.findViewById(R.id.log_input_phone_email);
		EditText password = login.findViewById(R.id.log_input_password);

		type(login, "", "");
		login.findViewById(R.id.log_button_login).performClick();
		// Both fields empty: each gets the required-field error.
		assertEquals(login.getString(R.string.error_field_required), email.getError().toString());
		assertEquals(login.getString(R.string.error_field_required), password.getError().toString());
		type(login, customer.email, "ab");
		login.findViewById(R.id.log_button_login).performClick();
		// A two-character password is rejected on the screen itself.
		assertEquals(login.getString(R.string.error_invalid_password), password.getError().toString());
		TestSupport.idleUntil(() -> true);
		// No dialog appears, so the short password sent nothing to the server.
		assertNull(ShadowDialog.getLatestDialog());

		type(login, customer.email, "wrong-password");
		login.findViewById(R.id.log_button_login).performClick();
		TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A well-formed but wrong password does reach the server, and its message is shown in a
		// dialog.
		assertEquals("Wrong e-mail, phone number or password.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void cashierLogsInToTheTerminal()
	{
		Activity terminal = TestSupport.logIn("pokladna@modra.example", "pokladna1");
		assertTrue(terminal instanceof TerminalMainActivity);
		assertEquals("pokladna@modra.example", PokladnaModel.getEmail());
		// A terminal login stores no customer id.
		assertEquals("", preferences.getString("id_customer"));
	}

	@Test
	public void rememberedPasswordLogsInUntilUnticked() throws Exception
	{
		TestSupport.Customer customer = TestSupport.registerCustomer();
		LoginActivity login = openLogin();
		// Logs in by phone number instead of e-mail.
		type(login, customer.phone, customer.password);
		login.findViewById(R.id.log_checkbox_image).performClick();
		// A dialog the window once refused comes back on focus; once answered it stays closed.
		ReflectionHelpers.setField(login, "isAlertDialogActive", 1);
		login.onWindowFocusChanged(true);
		AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
		// Confirming the warning keeps remember-password ticked.
		warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idleUntil(() -> !warning.isShowing());
		login.onWindowFocusChanged(true);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		login.findViewById(R.id.log_button_login).performClick();
		assertTrue(TestSupport.next(login) instanceof MainActivity);
		// What is kept is the hashed password, not the typed one.
		assertEquals(TestSupport.hashed(customer.password), preferences.getString("password"));

		// The next starts: the masked password, and the button or Done logs in without typing.
		login = openLogin();
		assertEquals(customer.phone, ((EditText) login.findViewById(R.id.log_input_phone_email)).getText().toString());
		// The field shows eight asterisks, not the stored hash.
		assertEquals("********", ((EditText) login.findViewById(R.id.log_input_password)).getText().toString());
		login.findViewById(R.id.log_button_login).performClick();
		assertTrue(TestSupport.next(login) instanceof MainActivity);
		login = openLogin();
		((EditText) login.findViewById(R.id.log_input_password)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		// The keyboard's Done action logs in the same way the button does.
		assertTrue(TestSupport.next(login) instanceof MainActivity);

		// Unticked: this login still uses it, then it is forgotten.
		login = openLogin();
		login.findViewById(R.id.log_checkbox_image).performClick();
		login.findViewById(R.id.log_button_login).performClick();
		assertTrue(TestSupport.next(login) instanceof MainActivity);
		// After a login with the box unticked, the flag is false and the stored password is
		// emptied.
		assertFalse(preferences.getBoolean("rememberpassword"));
		assertEquals("", preferences.getString("password"));
		// A fresh login screen then starts with an empty password.
		assertEquals("", ((EditText) openLogin().findViewById(R.id.log_input_password)).getText().toString());
	}

	@Test
	public void resetPasswordOpensTheBrowser()
	{
		LoginActivity login = openLogin();
		login.findViewById(R.id.login_reset_password).performClick();
		Intent browser = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The browser opens the reset URL with the API language appended as "?_lang=".
		assertEquals(login.getString(R.string.reset_password_url) + "?_lang=" + LocaleManager.LangApi(), browser.getDataString());
	}

	/** From the launcher, as a user opens it. */
	static LoginActivity openLogin()
	{
		// Each call builds a fresh launcher.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		splash.findViewById(R.id.log_button_login).performClick();
		// LoginActivity is built from the intent the launcher started, so it gets the same extras
		// as when a user opens it.
		return Robolectric.buildActivity(LoginActivity.class, shadowOf(splash).getNextStartedActivity()).setup().visible().get();
	}

	/**
	 * Sets the fields' text directly, so their text watchers run but no keys are pressed.
	 */
	private static void type(LoginActivity login, String email, String password)
	{
		((EditText) login.findViewById(R.id.log_input_phone_email)).setText(email);
		((EditText) login.findViewById(R.id.log_input_password)).setText(password);
	}
}
