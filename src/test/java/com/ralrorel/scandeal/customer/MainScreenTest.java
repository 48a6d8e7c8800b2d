/*
 * Robolectric tests that log a newly registered customer into MainActivity through TestSupport and
 * drive the app's frame with clicks, a synthetic touch on the header and back key events. Each
 * test sets the "second_run" preference before the login, because it decides whether Help opens on
 * its own. Help is detected by draining the activity's started intents and reading the "type"
 * extra of the Help intent. The tab test walks a table of view and resource ids. For each tab it
 * checks the active icon, the gold label, the page that was loaded and the Help type, and it ends
 * back on Home.
 */
package com.ralrorel.scandeal.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrorel.scandeal.R;
import com.ralrorel.scandeal.TestSupport;
import com.ralrorel.scandeal.activities.Header;
import com.ralrorel.scandeal.activities.Help;
import com.ralrorel.scandeal.activities.SplashActivity;
import com.ralrorel.scandeal.customer.activities.MainActivity;
import com.ralrorel.scandeal.helpers.AppPreferences;
import com.ralrorel.scandeal.helpers.LoginHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/** The customer's frame: tabs, header, Help, first run and leaving the app from Home. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest
{
	/**
	 * Stores "second_run" as the inverse of firstRun before TestSupport.logIn creates the
	 * activity, so a first run is simulated by writing false.
	 */
	private static MainActivity logIn(TestSupport.Customer customer, boolean firstRun) throws Exception
	{
		AppPreferences.getInstance().setBoolean("second_run", !firstRun);
		return (MainActivity) TestSupport.logIn(customer.email, customer.password);
	}

	/** The type of the Help screen the activity started last, or 0 when it started none. */
	private static int startedHelp(MainActivity main)
	{
		// Each getNextStartedActivity call removes the intent it returns, so the loop discards the
		// intents it skips and a later call cannot see them.
		for (Intent intent; (intent = shadowOf(main).getNextStartedActivity()) != null; )
		{
			// Implicit intents can have no component, so the null check must come before
			// getClassName.
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(Help.class.getName()))
			{
				// Also gives 0 when the Help intent has no "type" extra.
				return intent.getIntExtra("type", 0);
			}
		}
		return 0;
	}

	/**
	 * getDeclaredField searches only the runtime class itself, so a field inherited from a
	 * superclass throws NoSuchFieldException.
	 */
	private static Object field(Object object, String name) throws Exception
	{
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	/** Taps the header's info button (top right corner) and gives the Help screen's type. */
	private static int help(MainActivity main)
	{
		Header header = main.findViewById(R.id.main_header);
		long now = SystemClock.uptimeMillis();
		// Only an ACTION_DOWN is sent, 5 px in from the right edge and 5 px down, so the test
		// relies on the header reacting to the down event alone.
		header.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, header.getWidth() - 5, 5, 0));
		return startedHelp(main);
	}

	@Test
	public void tabsSwitchPagesAndHeaderShowsTheUser() throws Exception
	{
		// an account and a reservation, so that the offers and accounts pages have something to show
		TestSupport.Customer customer = TestSupport.registerCustomer();
		// Company 1 and sale 510 give the offers and accounts pages content, so each tab's page
		// view can appear.
		TestSupport.post("createCompanyAccount", customer.token, "company_id", "1");
		TestSupport.post("createReservation", customer.token, "id_sale", "510");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		MainActivity main = logIn(customer, false);
		Header header = main.findViewById(R.id.main_header);
		// Waits until the header's private download_avatar flag reads true; reflection errors are
		// rethrown as AssertionError because the lambda cannot throw checked exceptions.
		TestSupport.idleUntil(() -> {
			try { return (Boolean) field(header, "download_avatar"); } catch (Exception e) { throw new AssertionError(e); }
		});
		// "Jana" is the name that TestSupport.registerCustomer registers.
		assertEquals("Jana", field(header, "rightText"));
		TestSupport.screenshot(main, "home");
		assertNotNull(main.findViewById(R.id.home_circle));
		assertEquals(1, help(main));

		// tab, its icon, the active icon, its label, a view of its page, the Help type
		int[][] tabs = {
				{R.id.main_btn_akcie, R.id.main_icon_akcie, R.drawable.akcie_icon_active, R.id.main_label_akcie, R.id.sales_layout_pager, 2},
				{R.id.main_btn_accounts, R.id.main_icon_accounts, R.drawable.accounts_icon_active, R.id.main_label_accounts, R.id.account_last_trans, 3},
				{R.id.main_btn_automat, R.id.main_icon_automat, R.drawable.automat_icon_active, R.id.main_label_automat, R.id.automat_layout, 4},
				{R.id.main_btn_settings, R.id.main_icon_settings, R.drawable.settings_icon_active, R.id.main_label_settings, R.id.settings_layout, 5}};
		int gold = main.getResources().getColor(R.color.zlta);
		for (int[] tab : tabs)
		{
			main.findViewById(tab[0]).performClick();
			// The page view is looked up inside main_layout, not the whole window, so the view
			// only counts once it is part of the page shown there.
			TestSupport.idleUntil(() -> main.findViewById(R.id.main_layout).findViewById(tab[4]) != null);
			// Drawables loaded separately are different objects, but those from the same resource
			// share a ConstantState, so comparing the states shows that the active icon is set.
			assertEquals(main.getDrawable(tab[2]).getConstantState(), ((ImageView) main.findViewById(tab[1])).getDrawable().getConstantState());
			assertEquals(gold, ((TextView) main.findViewById(tab[3])).getCurrentTextColor());
			assertNull(main.findViewById(R.id.home_circle));
			assertEquals(tab[5], help(main));
		}
		main.findViewById(R.id.main_btn_home).performClick();
		TestSupport.idleUntil(() -> main.findViewById(R.id.home_circle) != null);
		// The settings tab was the last one opened, so its label going back to opaque white shows
		// that Home resets the active tab's colour.
		assertEquals(0xffffffff, ((TextView) main.findViewById(R.id.main_label_settings)).getCurrentTextColor());
		assertEquals(1, help(main));
	}

	@Test
	public void firstLoginOpensHelpOnce() throws Exception
	{
		TestSupport.Customer customer = TestSupport.registerCustomer();
		assertEquals(1, startedHelp(logIn(customer, true)));
		// Logs in again without touching "second_run", so the preference keeps whatever the first
		// session left in it, and the test expects no Help.
		MainActivity again = (MainActivity) TestSupport.logIn(customer.email, customer.password);
		assertEquals(0, startedHelp(again));
	}

	@Test
	public void backTwiceWithinThreeSecondsOnHomeLeavesTheApp() throws Exception
	{
		MainActivity main = logIn(TestSupport.registerCustomer(), false);
		// The same down-only back event is sent on every press.
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		String hint = main.getString(R.string.press_to_exit);

		main.dispatchKeyEvent(back);
		assertEquals(hint, ShadowToast.getTextOfLatestToast());
		// Advances the main looper's clock 3 s so that the next press falls outside the exit
		// window.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		// Clears the recorded toasts, so the next assertion sees a new toast and not the first
		// one.
		ShadowToast.reset();
		main.dispatchKeyEvent(back);
		assertEquals(hint, ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());

		// Sent with no clock advance, so it comes within the window and finishes the activity.
		main.dispatchKeyEvent(back);
		assertTrue(main.isFinishing());
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(2, intent.getIntExtra("action", 0));
		assertTrue(LoginHelper.exit);
		// The static flag is set back so that code run after this test does not see an exit in
		// progress.
		LoginHelper.exit = false;
	}
}
