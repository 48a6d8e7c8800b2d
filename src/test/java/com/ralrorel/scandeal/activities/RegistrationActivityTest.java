/*
 * Walks RegistrationActivity through its two steps: the GDPR dialog shown on opening, the step-one
 * form with a dialog confirming the phone, the SMS code of step two, and the welcome dialog that
 * leads to MainActivity. fillAndSend, verify, message and click are shared with the Facebook test.
 * A wrong code brings an error dialog and keeps step two open. Too-short or mismatched passwords
 * stay as field errors and open no new dialog.
 */
package com.ralrorel.scandeal.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.facebook.FacebookSdk;
import com.ralrorel.scandeal.R;
import com.ralrorel.scandeal.TestSupport;
import com.ralrorel.scandeal.customer.activities.MainActivity;
import com.ralrorel.scandeal.models.UserModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegistrationActivityTest
{
	@Before
	public void noFacebookProfile()
	{
		FacebookSdk.setProfile(null, null, null);
	}

	@Test
	public void registersWithTheSmsCodeAndLogsIn() throws Exception
	{
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		splash.findViewById(R.id.log_button_register).performClick();
		// Built from the intent the launcher started, as a user would reach it.
		RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class, shadowOf(splash).getNextStartedActivity()).setup().visible().get();
		// The GDPR message is the first dialog shown.
		assertEquals(reg.getString(R.string.gdpr_message), message(ShadowDialog.getLatestDialog()));
		click(AlertDialog.BUTTON_POSITIVE);

		String unique = String.valueOf(System.nanoTime() % 1000000000L);
		String phone = "+4219" + unique;
		text(reg, R.id.reg_name, "Zuzana Nová");
		text(reg, R.id.reg_email, "z" + unique + "@test.example");
		fillAndSend(reg, phone, "heslo123", "registration_step_one");
		TestSupport.screenshot(reg, "registration_step_two");

		// "0" is a code the server rejects.
		text(reg, R.id.reg_verify_code, "0");
		reg.findViewById(R.id.reg_button_verify).performClick();
		TestSupport.idleUntil(() -> "The SMS code is wrong.".equals(message(ShadowDialog.getLatestDialog())));
		click(AlertDialog.BUTTON_POSITIVE);

		Activity main = verify(reg, phone);
		assertTrue(main instanceof MainActivity);
		// The first name is the first word of the name typed in step one.
		assertEquals("Zuzana", UserModel.getFirstname());
		assertEquals(phone, UserModel.getPhone());
	}

	@Test
	public void shortOrMismatchedPasswordsShowFieldErrors()
	{
		// Opened without the launcher, since this check sends nothing to the server.
		RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().visible().get();
		Dialog gdpr = ShadowDialog.getLatestDialog();
		click(AlertDialog.BUTTON_POSITIVE);
		text(reg, R.id.reg_name, "Zuzana Nová");
		text(reg, R.id.reg_email, "zuzana@test.example");
		text(reg, R.id.reg_phone, "+421900000001");
		text(reg, R.id.reg_pasword, "abc");
		text(reg, R.id.reg_pasword_repeat, "abd");
		((CheckBox) reg.findViewById(R.id.reg_checkbox)).setChecked(true);
		reg.findViewById(R.id.reg_button_next).performClick();

		// "abc" is shorter than the required length.
		assertEquals(reg.getString(R.string.error_passwords_length), ((EditText) reg.findViewById(R.id.reg_pasword)).getError().toString());
		// "abd" differs from "abc", so the repeat field gets the mismatch error.
		assertEquals(reg.getString(R.string.error_passwords_dont_match), ((EditText) reg.findViewById(R.id.reg_pasword_repeat)).getError().toString());
		// The latest dialog is still the GDPR one, so the errors opened no new dialog.
		assertSame(gdpr, ShadowDialog.getLatestDialog());
	}

	/** Step one with the name and e-mail already there: the rest of the form, the phone confirmed, step two shown. */
	static void fillAndSend(RegistrationActivity reg, String phone, String password, String screenshot) throws Exception
	{
		text(reg, R.id.reg_phone, phone);
		text(reg, R.id.reg_pasword, password);
		text(reg, R.id.reg_pasword_repeat, password);
		((CheckBox) reg.findViewById(R.id.reg_checkbox)).setChecked(true);
		if (screenshot != null)
		{
			TestSupport.screenshot(reg, screenshot);
		}
		reg.findViewById(R.id.reg_button_next).performClick();
		// The confirmation dialog names the phone the code will be sent to.
		assertTrue(message(ShadowDialog.getLatestDialog()).contains(phone));
		click(AlertDialog.BUTTON_POSITIVE);
		// Step two is ready once its code field exists.
		TestSupport.idleUntil(() -> reg.findViewById(R.id.reg_verify_code) != null);
	}

	/** Step two with the code the server sent: the welcome message, then OK logs in. */
	static Activity verify(RegistrationActivity reg, String phone) throws Exception
	{
		// The code comes from the SMS the server sent to this phone.
		text(reg, R.id.reg_verify_code, TestSupport.sms(phone));
		reg.findViewById(R.id.reg_button_verify).performClick();
		// Only the start of the welcome message is fixed; the rest may vary.
		TestSupport.idleUntil(() -> message(ShadowDialog.getLatestDialog()).startsWith("Your registration is complete."));
		click(AlertDialog.BUTTON_POSITIVE);
		// Returns the activity that the welcome dialog's OK button starts.
		return TestSupport.next(reg);
	}

	static String message(Dialog dialog)
	{
		// Gives "" when no dialog exists, so callers can poll before one appears.
		return dialog == null ? "" : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/** Taps a button of the dialog on screen. */
	static void click(int button)
	{
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// Called after the tap, so the dialog's handler has a chance to run before the caller
		// continues.
		TestSupport.idleUntil(() -> true);
	}

	private static void text(Activity activity, int id, String text)
	{
		((TextView) activity.findViewById(id)).setText(text);
	}
}
