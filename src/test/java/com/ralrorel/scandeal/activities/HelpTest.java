/*
 * Opens the Help screen by tapping the top right corner of a screen's header after login, then
 * checks the ViewPager pages, their labels and the PagerDots indicator. openHelp taps the header,
 * takes the Help activity that was started, checks its "type" extra, and waits until the first
 * page's image is loaded. page finds a pager child by its left edge, label reads that child's
 * help_label text, and field reads private PagerDots fields by reflection. Customer help (type 1)
 * and terminal help (type 0) each show five pages.
 */
package com.ralrorel.scandeal.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.facebook.FacebookSdk;
import com.ralrorel.scandeal.R;
import com.ralrorel.scandeal.TestSupport;
import com.ralrorel.scandeal.helpers.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;

/** The header's info button opens Help with the pages of the screen it is on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpTest
{
	@Before
	public void notTheFirstRun()
	{
		FacebookSdk.setProfile(null, null, null);
		AppPreferences.getInstance().setBoolean("second_run", true);
		AppPreferences.getInstance().setBoolean("rememberpassword", false);
		// Granted before, so MainActivity starts no permission request of its own.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	@Test
	public void customerHomeHelpSwipesWithItsDots() throws Exception
	{
		TestSupport.Customer customer = TestSupport.registerCustomer();
		Help help = openHelp(TestSupport.logIn(customer.email, customer.password), R.id.main_header, 1);
		ViewPager pager = help.findViewById(R.id.help_pager);
		View dots = help.findViewById(R.id.help_pager_dot);
		// The adapter and the dots must agree on the page count.
		assertEquals(5, pager.getAdapter().getCount());
		assertEquals(5, field(dots, "count"));
		// The first customer page joins title and text with a space, while the third joins the
		// account title and text with " - ".
		assertEquals(help.getString(R.string.help_customer_title_1_1) + " " + help.getString(R.string.help_customer_text_1_1), label(pager, 0));
		TestSupport.screenshot(help, "help_customer");

		pager.setCurrentItem(2);
		TestSupport.idleUntil(() -> true);
		// Moving the pager moves the dots: their private position follows the current item.
		assertEquals(2, field(dots, "position"));
		assertEquals(help.getString(R.string.account) + " - " + help.getString(R.string.help_customer_text_1_3), label(pager, 2));
	}

	@Test
	public void terminalHelpShowsTheCashierPages() throws Exception
	{
		// The cashier account logs into the terminal, whose header opens Help with type 0.
		Help help = openHelp(TestSupport.logIn("pokladna@modra.example", "pokladna1"), R.id.terminal_header, 0);
		ViewPager pager = help.findViewById(R.id.help_pager);
		assertEquals(5, pager.getAdapter().getCount());
		assertEquals(help.getString(R.string.scan) + " - " + help.getString(R.string.help_pokladna_7), label(pager, 0));
	}

	/** Taps the info button in the header's top right corner; Help opens with that type and Glide loads its first picture. */
	private static Help openHelp(Activity screen, int header, int type)
	{
		// The header has width 0 until it is laid out, and the tap's x coordinate depends on that
		// width.
		TestSupport.idleUntil(() -> screen.findViewById(header).getWidth() > 0);
		View view = screen.findViewById(header);
		long now = SystemClock.uptimeMillis();
		// A single ACTION_DOWN 5 px in from the top right corner opens Help; for a 1080 px header
		// the touch lands at x 1075, y 5.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() - 5, 5, 0));
		Help help = (Help) TestSupport.next(screen);
		assertEquals(type, help.getIntent().getIntExtra("type", -1));
		ViewPager pager = help.findViewById(R.id.help_pager);
		TestSupport.idleUntil(() -> ((ImageView) page(pager, 0).findViewById(R.id.help_image)).getDrawable() != null);
		return help;
	}

	private static View page(ViewPager pager, int position)
	{
		for (int i = 0; i < pager.getChildCount(); i++)
		{
			View child = pager.getChildAt(i);
			// A page at position p sits with its left edge at p times the pager width; e.g. page 2
			// of a 1080 px pager starts at 2160.
			if (child.getLeft() == position * pager.getWidth())
			{
				return child;
			}
		}
		// Only pages the pager has already created are children, so a position far from the
		// current one ends here.
		throw new AssertionError("page " + position + " not made");
	}

	private static String label(ViewPager pager, int position)
	{
		return ((TextView) page(pager, position).findViewById(R.id.help_label)).getText().toString();
	}

	private static int field(View dots, String name) throws Exception
	{
		// getInt needs an int field; a field of another type throws IllegalArgumentException.
		Field f = PagerDots.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.getInt(dots);
	}
}
