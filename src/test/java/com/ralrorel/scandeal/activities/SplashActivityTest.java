/*
 * Checks the launcher screen under Robolectric with native graphics. It resolves the package's
 * launch intent, asserts that it targets SplashActivity, builds that activity through setup and
 * visible, and saves a screenshot through TestSupport. It then checks that three buttons show
 * non-blank labels. Clicks on two of them must start the login and registration activities, which
 * the test reads back from the shadow's queue of started intents.
 */
package com.ralrorel.scandeal.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ralrorel.scandeal.R;
import com.ralrorel.scandeal.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The launcher starts and shows its ways in; the start command runs this and keeps its picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SplashActivityTest
{
	@Test
	public void launcherShowsLoginRegisterAndFacebook() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// The launch intent comes from the manifest's launcher entry; if no activity declares one
		// it is null and the next line fails with a NullPointerException.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

		// visible() attaches the window, so the views are laid out and can be drawn for the
		// screenshot.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().visible().get();
		TestSupport.screenshot(splash, "launcher");

		for (int id : new int[] {R.id.log_button_login, R.id.log_button_register, R.id.log_fb_button_login})
		{
			TextView button = splash.findViewById(id);
			assertEquals(View.VISIBLE, button.getVisibility());
			// Trimming makes a label of only spaces count as empty.
			assertFalse(button.getText().toString().trim().isEmpty());
		}

		splash.findViewById(R.id.log_button_login).performClick();
		// getNextStartedActivity takes the oldest queued intent, so each click is checked right
		// after it and in the same order.
		assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		splash.findViewById(R.id.log_button_register).performClick();
		assertEquals(RegistrationActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		// For the third button only the ability to take clicks is checked; nothing it starts is
		// asserted.
		assertTrue(splash.findViewById(R.id.log_fb_button_login).isClickable());
	}
}
