/*
 * The tests drive the cashier's terminal through its header and its banner, log-out and Back
 * paths, checking what each touch or key opens. The header is drawn rather than built from child
 * views, so touch turns fractions of the header's size into a pixel press. splash drains started
 * activities until it meets the launcher intent, whose "action" extra tells a log out from an
 * exit. Banner choices live in AppPreferences, so the banner test clears them first, and its later
 * logins see what its earlier steps stored.
 */
package com.ralrorel.scandeal.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.ralrorel.scandeal.R;
import com.ralrorel.scandeal.TestSupport;
import com.ralrorel.scandeal.activities.Header;
import com.ralrorel.scandeal.activities.SplashActivity;
import com.ralrorel.scandeal.helpers.AppPreferences;
import com.ralrorel.scandeal.terminal.activities.Banners;
import com.ralrorel.scandeal.terminal.activities.BannersSelect;
import com.ralrorel.scandeal.terminal.activities.TerminalMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the cashier reaches from the header and the menu: tips, banners, log out and exit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TerminalHeaderTest
{
	/** The header is drawn, not built of views: a press at a point of it. */
	private static void touch(TerminalMainActivity terminal, float x, float y)
	{
		// x and y are fractions: 0.02f, 0.02f lands near the top-left corner and 0.5f, 0.5f in the
		// middle, whatever size the header was laid out at.
		Header header = terminal.findViewById(R.id.terminal_header);
		long now = SystemClock.uptimeMillis();
		// Only ACTION_DOWN is sent, with no ACTION_UP after it, so the header must act on the
		// press alone.
		header.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x * header.getWidth(), y * header.getHeight(), 0));
		TestSupport.idleUntil(() -> true);
	}

	/** The launcher's intent that the terminal starts on leaving. */
	private static Intent splash(TerminalMainActivity terminal)
	{
		// A one-element array lets the lambda hand back its result, since a lambda can only
		// capture effectively final locals.
		Intent[] found = new Intent[1];
		TestSupport.idleUntil(() -> {
			// Every started activity that is not SplashActivity is taken off the queue and
			// dropped; the wait ends at the first launcher intent.
			Intent next = shadowOf(terminal).getNextStartedActivity();
			if (next != null && next.getComponent().getClassName().equals(SplashActivity.class.getName()))
			{
				found[0] = next;
			}
			return found[0] != null;
		});
		return found[0];
	}

	@Test
	public void tipsListShowsTodaysTipsWithTheCustomersTip() throws Exception
	{
		// 10 credits, a payment of 4 and a tip of 1.5 on that payment's code give the tips list a
		// row for today.
		TestSupport.Customer customer = Counter.customer(10);
		String code = Counter.pay(customer, "4").getString("code");
		TestSupport.post("processTringelt", customer.token, "qr", code, "amount", "1.5");
		TerminalMainActivity terminal = Counter.terminal(Counter.CASHIER, "pokladna1", true);
		// A press near the top-left corner of the header opens the tips list.
		touch(terminal, 0.02f, 0.02f);

		ListView list = terminal.findViewById(R.id.terminal_tringeltList);
		TestSupport.idleUntil(() -> list.getAdapter() != null);
		// The adapter builds the last row directly, so it is read whether or not the list has it
		// on screen; it is expected to hold this customer's tip of 1.5, shown as 1.50.
		View last = list.getAdapter().getView(list.getCount() - 1, null, list);
		String total = ((TextView) last.findViewById(R.id.terminal_tringelt_row_totalAmount)).getText().toString();
		assertEquals("1.50", ((TextView) last.findViewById(R.id.terminal_tringelt_row_amount)).getText().toString());
		// The date is checked only by shape (two-digit day and month, four-digit year, hour and
		// minute), since the time of the tip varies.
		assertTrue(((TextView) last.findViewById(R.id.terminal_tringelt_row_date)).getText().toString().matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d"));
		// The last row's running total equals the day's total shown above the list.
		assertEquals(total, ((TextView) terminal.findViewById(R.id.terminal_tringelt_amountToday)).getText().toString());
		// While the list is open the menu is hidden; a second press at the same point closes it
		// and brings back the menu and the scan button.
		assertEquals(View.GONE, terminal.findViewById(R.id.terminal_nemu).getVisibility());
		TestSupport.screenshot(terminal, "tips_list");
		touch(terminal, 0.02f, 0.02f);
		assertEquals(View.VISIBLE, terminal.findViewById(R.id.terminal_nemu).getVisibility());
		assertEquals(View.VISIBLE, terminal.findViewById(R.id.terminal_btn_record).getVisibility());
		// isTips stays true for this shop after closing, unlike for the shop without tips in the
		// last test.
		assertTrue(((Header) terminal.findViewById(R.id.terminal_header)).isTips());
	}

	@Test
	public void bannersAreChosenShownAndStartedOnLogin() throws Exception
	{
		// Clearing the stored banner url and the auto-start flag keeps choices from an earlier
		// test out of this one.
		AppPreferences.getInstance().setString("url", "");
		AppPreferences.getInstance().setBoolean("auto_start", false);
		TerminalMainActivity terminal = Counter.terminal(Counter.CASHIER, "pokladna1", true);
		terminal.findViewById(R.id.terminal_main_btn_banners).performClick();
		BannersSelect select = (BannersSelect) TestSupport.next(terminal);
		RadioGroup radios = select.findViewById(R.id.radio_buttons);
		// The radio buttons only appear after the banner list arrives, so the wait holds until at
		// least one exists.
		TestSupport.idleUntil(() -> radios.getChildCount() > 0);
		assertEquals("Cafe Modra", ((TextView) select.findViewById(R.id.banners_company_name)).getText().toString());
		assertEquals(2, radios.getChildCount());
		assertEquals("Loyalty week", ((RadioButton) radios.getChildAt(1)).getText().toString());

		// Choosing the second banner stores its url, and ticking the box sets auto_start, both in
		// AppPreferences.
		radios.getChildAt(1).performClick();
		select.findViewById(R.id.banners_checkbox_image).performClick();
		assertTrue(AppPreferences.getInstance().getBoolean("auto_start"));
		String url = AppPreferences.getInstance().getString("url");
		select.findViewById(R.id.banners_button_show).performClick();
		Banners banners = (Banners) TestSupport.next(select);
		// The banner page loads the stored url with promotion_device=android added as its query.
		assertEquals(url + "?promotion_device=android", shadowOf((WebView) banners.findViewById(R.id.webview)).getLastLoadedUrl());
		// a link whose value holds an escaped "&" keeps it escaped
		WebView web = banners.findViewById(R.id.webview);
		// Calling the WebViewClient directly acts as a link followed inside the page; the url
		// already has a query, so the parameter joins with "&" while "%26" inside the value stays
		// encoded.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://modra.example/menu?q=tea%26cake");
		assertEquals("https://modra.example/menu?q=tea%26cake&promotion_device=android", shadowOf(web).getLastLoadedUrl());

		// Back from the banner returns to the choice screen, which must show the earlier choice:
		// the second button checked, Show visible and the box drawn with ok_button.
		banners.onBackPressed();
		BannersSelect again = (BannersSelect) TestSupport.next(banners);
		RadioGroup radios2 = again.findViewById(R.id.radio_buttons);
		TestSupport.idleUntil(() -> radios2.getChildCount() > 0);
		assertEquals(radios2.getChildAt(1).getId(), radios2.getCheckedRadioButtonId());
		assertEquals(View.VISIBLE, again.findViewById(R.id.banners_button_show).getVisibility());
		assertEquals(R.drawable.ok_button, shadowOf(((ImageView) again.findViewById(R.id.banners_checkbox_image)).getDrawable()).getCreatedFromResId());
		TestSupport.screenshot(again, "banner_choice");

		// the box ticked: the next login opens the banner over the terminal, and Back leads to the choice
		Banners started = (Banners) TestSupport.logIn(Counter.CASHIER, "pokladna1");
		// Robolectric hands on the screen started last first; the terminal is the one beneath
		assertEquals(TerminalMainActivity.class.getName(), shadowOf(started).getNextStartedActivity().getComponent().getClassName());
		// The banner started by the login loads the same url with the same parameter as the one
		// opened by hand.
		assertEquals(url + "?promotion_device=android", shadowOf((WebView) started.findViewById(R.id.webview)).getLastLoadedUrl());
		started.onBackPressed();
		BannersSelect choice = (BannersSelect) TestSupport.next(started);
		// Clicking the box again turns auto start off for the login below.
		choice.findViewById(R.id.banners_checkbox_image).performClick();
		// the box off: no banner opens with the terminal
		TerminalMainActivity alone = Counter.terminal(Counter.CASHIER, "pokladna1", true);
		// Drains every start queued by this login and fails if any of them is the banner screen.
		for (Intent next; (next = shadowOf(alone).getNextStartedActivity()) != null; )
		{
			assertNotEquals(Banners.class.getName(), next.getComponent().getClassName());
		}
	}

	@Test
	public void logOutAfterConfirmAndExitWithBackTwice() throws Exception
	{
		TerminalMainActivity terminal = Counter.terminal(Counter.CASHIER, "pokladna1", true);
		// A press in the middle of the header opens the log-out confirmation.
		touch(terminal, 0.5f, 0.5f);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(terminal.getString(R.string.logout_message), Counter.dialogText());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming starts the launcher with action 1 and finishes the terminal.
		assertEquals(1, splash(terminal).getIntExtra("action", 0));
		assertTrue(terminal.isFinishing());

		TerminalMainActivity again = Counter.terminal(Counter.CASHIER, "pokladna1", true);
		// The same KeyEvent is sent twice: the first Back only shows the press-to-exit toast and
		// keeps the terminal open.
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		again.dispatchKeyEvent(back);
		assertEquals(again.getString(R.string.press_to_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(again.isFinishing());
		again.dispatchKeyEvent(back);
		// The second Back starts the launcher with action 2, which tells an exit from the log out
		// above, and finishes the terminal.
		assertEquals(2, splash(again).getIntExtra("action", 0));
		assertTrue(again.isFinishing());
	}

	@Test
	public void aShopWithoutBannersOrTipsShowsNeither() throws Exception
	{
		// This cashier belongs to a shop with neither banners nor tips, so the banner button is
		// gone and the header reports no tips.
		TerminalMainActivity terminal = Counter.terminal("pokladna2@modra.example", "pokladna2", true);
		assertEquals(View.GONE, terminal.findViewById(R.id.terminal_main_btn_banners).getVisibility());
		assertFalse(((Header) terminal.findViewById(R.id.terminal_header)).isTips());
	}
}
