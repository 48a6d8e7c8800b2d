/*
 * Robolectric tests that drive the customer settings tab as a user would, with a live server
 * behind it. Each test registers an account through TestSupport, logs in from the launcher, and
 * opens settings with the settings helper. It then types into fields and taps buttons, and checks
 * both the screen and what a fresh login returns through profile. Small helpers share the waiting:
 * click waits until a button stops being clickable, shows polls the latest AlertDialog for an
 * exact message, and idle advances the main looper by a fixed 500 ms. Static state read across
 * steps includes MainActivity.level_page, LocaleManager's language and ApiRestClient's token.
 */
package com.ralrorel.scandeal.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ralrorel.scandeal.AndroidApp;
import com.ralrorel.scandeal.R;
import com.ralrorel.scandeal.TestSupport;
import com.ralrorel.scandeal.activities.SplashActivity;
import com.ralrorel.scandeal.customer.activities.MainActivity;
import com.ralrorel.scandeal.helpers.ApiRestClient;
import com.ralrorel.scandeal.helpers.AppPreferences;
import com.ralrorel.scandeal.helpers.LevelPage;
import com.ralrorel.scandeal.helpers.LocaleManager;
import com.ralrorel.scandeal.models.UserModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The settings tab, from the launcher: profile fields, e-mail, password, phone, language, about, logging out. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsPageTest
{
	/**
	 * A customer from registerCustomer saves each field with that field's own icon, then logs in
	 * again and gets the same values back.
	 */
	@Test
	public void personSavesEachFieldByItsIconAndFindsItAfterLoggingInAgain() throws Exception
	{
		TestSupport.Customer c = TestSupport.registerCustomer();
		MainActivity main = settings(c.email, c.password);
		// For this account only legal group 1 shows; the company test expects the opposite
		// pattern.
		assertEquals(View.VISIBLE, main.findViewById(R.id.settings_group_legal_1).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.settings_group_legal_2).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.settings_group_legal_3).getVisibility());
		save(main, R.id.settings_max_payment, "25", R.id.settings_button_cahnge_max_paymen);
		save(main, R.id.settings_firstname, "Eva", R.id.settings_button_cahnge_firstname);
		save(main, R.id.settings_lastname, "Novakova", R.id.settings_button_cahnge_lastname);
		save(main, R.id.settings_city, "Trnava", R.id.settings_button_cahnge_city);
		save(main, R.id.settings_street, "Hlavna 7", R.id.settings_button_cahnge_street);
		save(main, R.id.settings_psc, "91701", R.id.settings_button_cahnge_psc);
		((Spinner) main.findViewById(R.id.settings_spinner_sex)).setSelection(1);
		// Lets the spinner's selection be handled before the sex icon is tapped.
		idle();
		click(main, R.id.settings_button_cahnge_sex);
		// The header keeps its text in a private field, read by reflection; once the first name is
		// saved, it shows "Eva".
		assertEquals("Eva", ReflectionHelpers.getField(main.header, "rightText"));

		// A second login builds a new MainActivity filled from the server's data, so these checks
		// prove the values were stored, not only typed.
		MainActivity again = settings(c.email, c.password);
		TestSupport.screenshot(again, "settings_tab");
		assertEquals("25", text(again, R.id.settings_max_payment));
		assertEquals("Eva", text(again, R.id.settings_firstname));
		assertEquals("Novakova", text(again, R.id.settings_lastname));
		assertEquals("Trnava", text(again, R.id.settings_city));
		assertEquals("Hlavna 7", text(again, R.id.settings_street));
		assertEquals("91701", text(again, R.id.settings_psc));
		assertEquals(1, ((Spinner) again.findViewById(R.id.settings_spinner_sex)).getSelectedItemPosition());
	}

	@Test
	public void companySavesItsOwnFieldsOneByOneAndAllTogether() throws Exception
	{
		// nanoTime modulo 10^9 keeps at most nine digits, so the e-mail and phone differ between
		// runs; for example 123456789012345 gives 789012345 and the phone "+4218789012345".
		String unique = String.valueOf(System.nanoTime() % 1000000000L);
		String email = "firma" + unique + "@test.example", phone = "+4218" + unique;
		// Alternating key and value pairs for TestSupport.post, with the passwords hashed as the
		// app sends them; pravny_vztah "1" is what makes this account show legal groups 2 and 3
		// below.
		String[] form = {"telefon", phone, "email", email, "password", TestSupport.hashed("secret12"),
				"password_repeat", TestSupport.hashed("secret12"), "sex", "0", "name", "Pekaren Klas", "pravny_vztah", "1"};
		// Registration takes two posts: this one without a code, then the same form with the SMS
		// code sent to the phone.
		TestSupport.post("register", null, form);
		// copyOf pads the array with two nulls, which the next lines fill; with 14 form entries
		// they are indices 14 and 15.
		String[] withCode = java.util.Arrays.copyOf(form, form.length + 2);
		withCode[form.length] = "sms_code";
		withCode[form.length + 1] = TestSupport.sms(phone);
		TestSupport.post("register", null, withCode);

		MainActivity main = settings(email, "secret12");
		assertEquals(View.GONE, main.findViewById(R.id.settings_group_legal_1).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.settings_group_legal_2).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.settings_group_legal_3).getVisibility());
		assertEquals("Pekaren Klas", text(main, R.id.settings_name));
		// The name starts as the registered "Pekaren Klas" and is replaced here; the header then
		// shows the new name.
		save(main, R.id.settings_name, "Pekaren Zlaty Klas", R.id.settings_button_cahnge_name);
		save(main, R.id.settings_ico, "12345678", R.id.settings_button_cahnge_ico);
		save(main, R.id.settings_dic, "2020123456", R.id.settings_button_cahnge_dic);
		save(main, R.id.settings_ic_dph, "SK2020123456", R.id.settings_button_change_ic_hpd);
		assertEquals("Pekaren Zlaty Klas", ReflectionHelpers.getField(main.header, "rightText"));

		((EditText) main.findViewById(R.id.settings_city)).setText("Nitra");
		((EditText) main.findViewById(R.id.settings_dic)).setText("2020999999");
		// The save button sends every field at once, including city and dic, whose icons were
		// never tapped.
		main.findViewById(R.id.settings_button_save).performClick();
		shows("Your profile was saved.");
		// After save-all, the city icon is no longer clickable, the same state it reaches after a
		// single save.
		assertFalse(main.findViewById(R.id.settings_button_cahnge_city).isClickable());
		JSONObject held = profile(email, "secret12");
		assertEquals("Pekaren Zlaty Klas", held.getString("name"));
		assertEquals("12345678", held.getString("ico"));
		// dic holds the value typed last, replacing the one saved earlier by its icon.
		assertEquals("2020999999", held.getString("dic"));
		assertEquals("SK2020123456", held.getString("ic_dph"));
		assertEquals("Nitra", held.getString("mesto"));
	}

	/**
	 * The same save-all for a person, then leaving the tab with an unsaved edit, which must ask
	 * first.
	 */
	@Test
	public void saveAllSendsThePersonsFieldsAndLeavingUnsavedAsksFirst() throws Exception
	{
		TestSupport.Customer c = TestSupport.registerCustomer();
		MainActivity main = settings(c.email, c.password);
		((EditText) main.findViewById(R.id.settings_lastname)).setText("Kovacova");
		((EditText) main.findViewById(R.id.settings_street)).setText("Dlha 3");
		main.findViewById(R.id.settings_button_save).performClick();
		shows("Your profile was saved.");
		assertFalse(main.findViewById(R.id.settings_button_cahnge_street).isClickable());
		JSONObject held = profile(c.email, c.password);
		assertEquals("Kovacova", held.getString("lastname"));
		assertEquals("Dlha 3", held.getString("ulica"));
		// The test expects sex 2 after save-all, although this test never touched the spinner.
		assertEquals(2, held.getInt("sex"));

		((EditText) main.findViewById(R.id.settings_city)).setText("Senec");
		// Tapping home with the city edited but unsaved shows the settings_save_change question
		// instead of leaving.
		main.findViewById(R.id.main_btn_home).performClick();
		idle();
		assertEquals(main.getString(R.string.settings_save_change), message());
		// The negative answer keeps the settings page and the typed city.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertSame(LevelPage.Settings, MainActivity.level_page);
		assertEquals("Senec", text(main, R.id.settings_city));
		main.findViewById(R.id.main_btn_home).performClick();
		idle();
		// The positive answer goes home, yet the server still holds an empty city, so "Senec" was
		// not sent when leaving.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertSame(LevelPage.Home, MainActivity.level_page);
		assertEquals("", profile(c.email, c.password).getString("mesto"));
	}

	/**
	 * Save-all with new passwords that differ must hold back the whole save until they match.
	 */
	@Test
	public void saveAllWaitsForNewPasswordsThatMatch() throws Exception
	{
		TestSupport.Customer c = TestSupport.registerCustomer();
		MainActivity main = settings(c.email, c.password);
		((EditText) main.findViewById(R.id.settings_street)).setText("Dlha 3");
		((EditText) main.findViewById(R.id.settings_password)).setText(c.password);
		((EditText) main.findViewById(R.id.settings_new_password)).setText("newpass12");
		EditText repeat = main.findViewById(R.id.settings_new_password_repeat);
		repeat.setText("newpass13");
		main.findViewById(R.id.settings_button_save).performClick();
		// No dialog is expected here, so the test only lets pending work finish before checking
		// the field error.
		TestSupport.settle();
		assertEquals(main.getString(R.string.error_passwords_dont_match), String.valueOf(repeat.getError()));
		// The street typed with the passwords did not reach the server either.
		assertEquals("", profile(c.email, c.password).getString("ulica"));

		repeat.setText("newpass12");
		main.findViewById(R.id.settings_button_save).performClick();
		shows("Your profile was saved.");
		// profile logs in with the new password, so save-all changed the password along with the
		// street.
		assertEquals("Dlha 3", profile(c.email, "newpass12").getString("ulica"));
	}

	@Test
	public void emailChangesOnlyToAWellFormedAddress() throws Exception
	{
		TestSupport.Customer c = TestSupport.registerCustomer();
		MainActivity main = settings(c.email, c.password);
		EditText email = main.findViewById(R.id.settings_email);
		email.setText("no-at-sign.example");
		// Kept so the check below can prove the malformed address brought no new dialog.
		Dialog before = ShadowDialog.getLatestDialog();
		main.findViewById(R.id.settings_button_cahnge_email).performClick();
		idle();
		assertEquals(main.getString(R.string.error_invalid_email), email.getError().toString());
		// The same latest dialog means no server reply was shown, and the server still has the old
		// address.
		assertSame(before, ShadowDialog.getLatestDialog());
		assertEquals(c.email, profile(c.email, c.password).getString("email"));

		// The prefix keeps the address well-formed and unique to this customer.
		String changed = "new." + c.email;
		email.setText(changed);
		click(main, R.id.settings_button_cahnge_email);
		shows("Your e-mail address was changed to " + changed + ".");
		// Logging in with the changed address proves the server switched it.
		assertEquals(changed, profile(changed, c.password).getString("email"));
	}

	@Test
	public void passwordChangesWithTheRightCurrentOneAndValidNewOnes() throws Exception
	{
		TestSupport.Customer c = TestSupport.registerCustomer();
		MainActivity main = settings(c.email, c.password);
		// A wrong current password passes the local checks and is refused by the server's reply.
		passwords(main, "wrongpass", "newpass12", "newpass12");
		shows("The current password is wrong.");

		// "abc" is too short and "abd" differs, so both errors are set at once, each on its own
		// field.
		passwords(main, c.password, "abc", "abd");
		assertEquals(main.getString(R.string.error_passwords_length), ((EditText) main.findViewById(R.id.settings_new_password)).getError().toString());
		assertEquals(main.getString(R.string.error_passwords_dont_match), ((EditText) main.findViewById(R.id.settings_new_password_repeat)).getError().toString());

		passwords(main, c.password, "newpass12", "newpass12");
		shows("Your password was changed.");
		// After success the icon is disabled and the current-password field is cleared.
		assertFalse(main.findViewById(R.id.settings_button_cahnge_password).isClickable());
		assertEquals("", text(main, R.id.settings_password));
		// The old password no longer logs in; the API answers with status "error".
		assertEquals("error", TestSupport.post("login", null, "login", c.email, "password", TestSupport.hashed(c.password)).getString("status"));
		assertTrue(TestSupport.logIn(c.email, "newpass12") instanceof MainActivity);
	}

	@Test
	public void phoneChangesAfterTheSmsCode() throws Exception
	{
		TestSupport.Customer c = TestSupport.registerCustomer();
		MainActivity main = settings(c.email, c.password);
		// nanoTime modulo 10^8 gives at most eight digits after "+4217", so the number is new on
		// each run.
		String phone = "+4217" + String.valueOf(System.nanoTime() % 100000000L);
		((EditText) main.findViewById(R.id.settings_phone)).setText(phone);
		main.findViewById(R.id.settings_button_cahnge_phone).performClick();
		idle();
		// The confirmation dialog names the number before anything is sent.
		assertTrue(message().contains(phone));
		answer(DialogInterface.BUTTON_POSITIVE);
		shows("We sent an SMS code to " + phone + ".");
		// The verify form is added to the activity once the server has sent the code.
		TestSupport.idleUntil(() -> main.findViewById(R.id.reg_verify_code) != null);

		TextView code = main.findViewById(R.id.reg_verify_code);
		// The test expects the two-digit "12" to be refused at once with sms_code_wrong, without
		// waiting for the server.
		code.setText("12");
		main.findViewById(R.id.reg_button_verify).performClick();
		assertEquals(main.getString(R.string.sms_code_wrong), message());
		String right = TestSupport.sms(phone);
		// A four-digit code that is sure to be wrong: "8888" if the real code is "9999", otherwise
		// "9999". Here the server's reply gives the refusal.
		code.setText(right.equals("9999") ? "8888" : "9999");
		main.findViewById(R.id.reg_button_verify).performClick();
		shows("The SMS code is wrong.");
		code.setText(right);
		main.findViewById(R.id.reg_button_verify).performClick();
		// The verify form goes away once the right code is accepted.
		TestSupport.idleUntil(() -> main.findViewById(R.id.reg_verify_code) == null);
		assertFalse(main.findViewById(R.id.settings_button_cahnge_phone).isClickable());
		assertEquals(phone, UserModel.getPhone());
		// The new number now works as a login.
		assertTrue(TestSupport.logIn(phone, c.password) instanceof MainActivity);
	}

	@Test
	public void languageChoiceHoldsAfterTheAppStartsAgain() throws Exception
	{
		TestSupport.Customer c = TestSupport.registerCustomer();
		MainActivity main = settings(c.email, c.password);
		// The language is kept in LocaleManager's static state; the finally block restores it
		// whether or not the checks pass.
		LocaleManager.Lang before = LocaleManager.getLang();
		try
		{
			main.findViewById(R.id.language_layout).performClick();
			idle();
			ListView list = main.findViewById(R.id.language_list);
			TestSupport.screenshot(main, "settings_language_list");
			// Three languages are listed, and the entry at index 2 is Czech.
			assertEquals(3, list.getChildCount());
			assertEquals("Czech (cs)", ((TextView) list.getChildAt(2).findViewById(R.id.language_name)).getText().toString());
			list.getChildAt(2).performClick();
			// The switch takes effect on a later looper turn, so the test waits for the static
			// language to change.
			TestSupport.idleUntil(() -> LocaleManager.getLang() == LocaleManager.Lang.CS);
			idle();
			assertEquals("Czech", text(main, R.id.language_input));
			// The choice is stored both in the app preferences and on the server, as ui_lang.
			assertEquals("cs", AppPreferences.getInstance().getString("lang"));
			assertEquals("cs", profile(c.email, c.password).getString("ui_lang"));

			// a new process: nothing chosen in memory, the launcher reads the stored choice
			ReflectionHelpers.setStaticField(LocaleManager.class, "_lang", LocaleManager.Lang.DEFAULT);
			// With the in-memory choice reset, starting the launcher must read "cs" back from the
			// preferences and apply it to the app's resources.
			Robolectric.buildActivity(SplashActivity.class).setup();
			assertSame(LocaleManager.Lang.CS, LocaleManager.getLang());
			assertEquals("cs", LocaleManager.LangApi());
			assertEquals("cs", AndroidApp.getAppContext().getResources().getConfiguration().locale.getLanguage());
		}
		finally
		{
			LocaleManager.setLocale(before);
		}
	}

	/**
	 * The about page shows the app version, and each link starts an activity with the expected URL
	 * or e-mail intent.
	 */
	@Test
	public void aboutShowsTheVersionAndOpensTheLinks() throws Exception
	{
		TestSupport.Customer c = TestSupport.registerCustomer();
		MainActivity main = settings(c.email, c.password);
		main.findViewById(R.id.about_btn).performClick();
		idle();
		TestSupport.screenshot(main, "settings_about");
		assertEquals("Version 1.5", text(main, R.id.about_version));
		String lang = LocaleManager.LangApi();
		// The links below are built with the API language code, which the test expects to be "sk"
		// by default.
		assertEquals("sk", lang);
		// The web link adds "/" before the code, while the terms and business links add the code
		// directly, e.g. url + "sk".
		assertEquals(main.getString(R.string.web_url) + "/" + lang, opened(main, R.id.about_web).getDataString());
		assertEquals(main.getString(R.string.about_url_facebook), opened(main, R.id.about_facebook).getDataString());
		assertEquals(main.getString(R.string.about_url_instagram), opened(main, R.id.about_instagram).getDataString());
		assertEquals(main.getString(R.string.about_url_youtube), opened(main, R.id.about_youtube).getDataString());
		assertEquals(main.getString(R.string.reg_terms_of_use_link) + lang, opened(main, R.id.about_tos_link).getDataString());
		assertEquals(main.getString(R.string.about_for_business_url) + lang, opened(main, R.id.about_for_business).getDataString());
		// The support e-mail intent carries a fixed subject and a body that includes the user's
		// ID.
		Intent mail = opened(main, R.id.about_email);
		assertEquals(main.getString(R.string.email), mail.getDataString());
		assertEquals(main.getString(R.string.scandeal_podpora), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("ID: " + UserModel.getUserId()));
	}

	@Test
	public void logoutFromTheHeaderEndsTheToken() throws Exception
	{
		TestSupport.Customer c = TestSupport.registerCustomer();
		MainActivity main = settings(c.email, c.password);
		// Read from ApiRestClient's private static field before logging out, so the old token can
		// be tried afterwards.
		String token = ReflectionHelpers.getStaticField(ApiRestClient.class, "token");
		// A single ACTION_DOWN at the header's horizontal middle, 5 px below its vertical middle,
		// is the touch the test expects to open the logout question; for a 1080×200 header that is
		// (540, 105).
		main.header.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, main.header.getWidth() / 2f, main.header.getHeight() / 2f + 5, 0));
		idle();
		assertEquals(main.getString(R.string.logout_message), message());
		answer(DialogInterface.BUTTON_POSITIVE);
		Intent launcher = shadowOf(main).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
		// getIntExtra defaults to 0, so a missing action extra fails this check.
		assertEquals(1, launcher.getIntExtra("action", 0));
		assertTrue(main.isFinishing());
		// The server is polled until it refuses the old token.
		TestSupport.idleUntil(() -> refused(token));
	}

	/** Logs in from the launcher and opens the settings tab. */
	private static MainActivity settings(String login, String password)
	{
		// TestSupport.logIn returns whatever screen the login ended on, so the type is checked
		// before the cast.
		Activity screen = TestSupport.logIn(login, password);
		assertTrue(screen instanceof MainActivity);
		screen.findViewById(R.id.main_btn_settings).performClick();
		// The tab's layout loads after the tap; settings_email appearing marks it as ready.
		TestSupport.idleUntil(() -> screen.findViewById(R.id.settings_email) != null);
		idle();
		// the home page's permission request (and Help on a first run) must not be taken for the next login's screen
		while (shadowOf(screen).getNextStartedActivity() != null)
		{
		}
		// The started-activity queue is now empty, so later opened() calls see only intents caused
		// by their own click.
		return (MainActivity) screen;
	}

	private static void idle()
	{
		// Advances the main looper clock by 500 ms and runs every task that falls due within it,
		// so delayed posts up to that delay run too.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private static String text(Activity activity, int id)
	{
		// Expects a TextView (EditText included) at that id.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Types the value and taps the field's save icon; the icon turns back once the server has it. */
	private static void save(Activity activity, int field, String value, int icon)
	{
		((EditText) activity.findViewById(field)).setText(value);
		// Tapping goes through click, so the save is checked as finished before the next field is
		// typed.
		click(activity, icon);
	}

	private static void click(Activity activity, int id)
	{
		View button = activity.findViewById(id);
		// The button must be clickable first, so an already disabled icon fails the test instead
		// of passing without doing anything.
		assertTrue(button.isClickable());
		// Becoming unclickable is the sign, used throughout, that the change was accepted.
		button.performClick();
		TestSupport.idleUntil(() -> !button.isClickable());
	}

	private static void passwords(Activity activity, String current, String changed, String repeated)
	{
		((EditText) activity.findViewById(R.id.settings_password)).setText(current);
		((EditText) activity.findViewById(R.id.settings_new_password)).setText(changed);
		((EditText) activity.findViewById(R.id.settings_new_password_repeat)).setText(repeated);
		activity.findViewById(R.id.settings_button_cahnge_password).performClick();
		// Only idles; callers then wait for a server dialog with shows or read the field errors
		// directly.
		idle();
	}

	private static String message()
	{
		// Robolectric keeps the latest dialog even after it is closed, so this may return an old
		// message.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Returns "" before any dialog has appeared, so shows can keep polling.
		return dialog == null ? "" : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/** Waits for the dialog with this message (the server's reply, once handled). */
	private static void shows(String text)
	{
		// Polls until the latest dialog's message equals the text exactly.
		TestSupport.idleUntil(() -> text.equals(message()));
	}

	private static void answer(int button)
	{
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// Lets the button's handling, such as a page change or a request, start before the caller
		// checks.
		idle();
	}

	private static Intent opened(Activity activity, int id)
	{
		activity.findViewById(id).performClick();
		// Robolectric removes the intent it returns, so each call sees the next activity started.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Fails when the click started no activity.
		assertNotSame(null, intent);
		return intent;
	}

	/** What the server holds for this customer, as a login answers it. */
	private static JSONObject profile(String login, String password) throws Exception
	{
		// Each call logs in afresh with the hashed password and returns the "data" object, so it
		// also proves the login and password still work together.
		return TestSupport.post("login", null, "login", login, "password", TestSupport.hashed(password)).getJSONObject("data");
	}

	private static boolean refused(String token)
	{
		try
		{
			// The old token is refused when data.error_status is "auth_failed"; optString gives ""
			// if it is missing, so the result is false and polling continues.
			return "auth_failed".equals(TestSupport.post("newQr", token).getJSONObject("data").optString("error_status"));
		}
		catch (Exception e)
		{
			// Turns checked errors into a test failure, since the idleUntil condition cannot throw
			// them.
			throw new AssertionError(e);
		}
	}
}
