/*
 * Drives Facebook sign-in from the SplashActivity launcher against the test server, with the
 * profile set through FacebookSdk.setProfile as the user the SDK hands back. When the profile's
 * e-mail belongs to a registered customer, a dialog naming the Facebook profile asks for consent,
 * and accepting it opens MainActivity. An unknown profile opens RegistrationActivity prefilled
 * with its name and e-mail; after SMS verification the identifier is linked, so socialLogin
 * answers ok. Another test checks that the launcher still reaches the consent dialog after
 * LoginHelper.exit closed an earlier launcher.
 */
package com.ralrorel.scandeal.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.facebook.FacebookSdk;
import com.ralrorel.scandeal.R;
import com.ralrorel.scandeal.TestSupport;
import com.ralrorel.scandeal.customer.activities.MainActivity;
import com.ralrorel.scandeal.helpers.AppPreferences;
import com.ralrorel.scandeal.helpers.LoginHelper;
import com.ralrorel.scandeal.models.UserModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Facebook sign-in from the launcher, through the SDK stand-in's profile. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FacebookLoginTest
{
	/**
	 * JUnit builds a new instance for each test, so each test gets its own suffix and Facebook
	 * identifier.
	 */
	private final String unique = String.valueOf(System.nanoTime() % 1000000000L);

	@Before
	public void noRememberedLogin()
	{
		// Without a remembered login, the launcher waits for the Facebook button instead of
		// signing in with saved credentials from an earlier test.
		AppPreferences.getInstance().setBoolean("rememberpassword", false);
	}

	/** Signed out at the stand-in, so no later launcher signs in with this profile by itself. */
	@After
	public void noFacebookSession()
	{
		FacebookSdk.setProfile(null, null, null);
	}

	@Test
	public void registeredCustomerSignsInAfterConsent() throws Exception
	{
		TestSupport.Customer customer = TestSupport.registerCustomer();
		// The profile's e-mail is the registered customer's, so the launcher asks for consent
		// instead of opening registration.
		FacebookSdk.setProfile("fb" + unique, customer.name, customer.email);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().visible().get();
		splash.findViewById(R.id.log_fb_button_login).performClick();

		// message returns "" while no dialog exists, so this check can be polled from the start.
		TestSupport.idleUntil(() -> RegistrationActivityTest.message(ShadowDialog.getLatestDialog()).contains("Facebook profile"));
		RegistrationActivityTest.click(AlertDialog.BUTTON_POSITIVE);
		// Accepting consent leads straight to MainActivity, signed in as the customer.
		Activity main = TestSupport.next(splash);
		assertTrue(main instanceof MainActivity);
		assertEquals(customer.email, UserModel.getEmail());
	}

	@Test
	public void afterAnExitTheLauncherStillSignsIn() throws Exception
	{
		TestSupport.Customer customer = TestSupport.registerCustomer();
		FacebookSdk.setProfile("fb" + unique, customer.name, customer.email);
		// Exit closes the launcher it opens; started again with that intent, the launcher stays.
		Intent exited = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class).putExtra("action", 2);
		LoginHelper.exit = true;
		assertTrue(Robolectric.buildActivity(SplashActivity.class, exited).setup().get().isFinishing());
		// A second launcher built with the same "action" extra stays open once the first one has
		// handled the exit.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, exited).setup().visible().get();
		// A canceled result for request code 1 comes back to the launcher before the button is
		// pressed, and sign-in must still work after it.
		splash.onActivityResult(1, Activity.RESULT_CANCELED, null);
		splash.findViewById(R.id.log_fb_button_login).performClick();

		TestSupport.idleUntil(() -> RegistrationActivityTest.message(ShadowDialog.getLatestDialog()).contains("Facebook profile"));
	}

	@Test
	public void unknownProfileRegistersAndIsLinked() throws Exception
	{
		String email = "fb" + unique + "@test.example";
		FacebookSdk.setProfile("fb" + unique, "Peter Facebook", email);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().visible().get();
		splash.findViewById(R.id.log_fb_button_login).performClick();

		// No customer has this e-mail, so the click opens RegistrationActivity instead of the
		// consent dialog.
		RegistrationActivity reg = (RegistrationActivity) TestSupport.next(splash);
		assertEquals("Peter Facebook", ((TextView) reg.findViewById(R.id.reg_name)).getText().toString());
		assertEquals(email, ((TextView) reg.findViewById(R.id.reg_email)).getText().toString());
		// Dismisses the dialog that RegistrationActivity shows when it opens.
		RegistrationActivityTest.click(AlertDialog.BUTTON_POSITIVE);
		String phone = "+4219" + unique;
		// A null screenshot name makes fillAndSend skip the screenshot.
		RegistrationActivityTest.fillAndSend(reg, phone, "heslo123", null);
		assertTrue(RegistrationActivityTest.verify(reg, phone) instanceof MainActivity);

		// Linked: the profile alone now signs in.
		assertEquals("ok", TestSupport.post("socialLogin", null, "provider", "facebook", "identifier", "fb" + unique).getString("status"));
	}
}
