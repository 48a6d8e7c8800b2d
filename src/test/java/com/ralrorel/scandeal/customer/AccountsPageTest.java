/*
 * Exercises the customer's accounts tab against seeded server data. Each test registers a customer
 * and sets up accounts and transactions with TestSupport.post calls made straight to the server.
 * It then logs in through openAccounts and inspects or drives views of MainActivity. The static
 * helpers are also imported by AddAccountPageTest, so changing openAccounts, text or account
 * affects both classes. Clicks are mostly followed by settle, while the pager and the logos get
 * synthetic MotionEvents. Dialogs come from ShadowDialog's latest dialog and started activities
 * from the shadow's intent queue.
 */
package com.ralrorel.scandeal.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.ralrorel.scandeal.TestSupport.settle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.ralrorel.scandeal.R;
import com.ralrorel.scandeal.TestSupport;
import com.ralrorel.scandeal.customer.activities.MainActivity;
import com.ralrorel.scandeal.customer.activities.MultiPagerContainer;
import com.ralrorel.scandeal.helpers.AppPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The accounts tab: the pager of accounts and, behind an account's logo, its details. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountsPageTest
{
	/** Logs the customer in near the seeded Bratislava shops (stored location) and opens the accounts tab. */
	static MainActivity openAccounts(TestSupport.Customer customer) throws Exception
	{
		// These coordinates fix the distances asserted in the branches test, 543 m and 3.0 km, so
		// moving them changes those expected strings.
		AppPreferences.getInstance().setFloat("latitude", 48.1439f);
		AppPreferences.getInstance().setFloat("longitude", 17.1097f);
		// setFloat receives a long widened to float, so at current epoch values the stored time is
		// rounded to steps of about 131 seconds.
		AppPreferences.getInstance().setFloat("lastLocationTime", System.currentTimeMillis());
		// Closing the panel before login, as well as in the After hook, makes each test start from
		// the same panel state.
		TestSupport.closeSearchPanel();
		MainActivity main = (MainActivity) TestSupport.logIn(customer.email, customer.password);
		main.findViewById(R.id.main_btn_accounts).performClick();
		// Lets pending work run after the tab click before the caller reads any view.
		settle();
		return main;
	}

	@After
	public void leavePanelClosed() throws Exception
	{
		TestSupport.closeSearchPanel();
	}

	static String text(Activity screen, int id)
	{
		// Searches from the decor view so the whole window is covered, then shares the View
		// overload.
		return text(screen.getWindow().getDecorView(), id);
	}

	static String text(View root, int id)
	{
		// The cast means an id that is not found ends in a NullPointerException at getText, and an
		// id on another view type in a ClassCastException.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** A short tap in the middle of a view (the logos take clicks from their own touch handling). */
	static void tap(View view)
	{
		// Both events carry the same time, so the press lasts zero milliseconds; the point is the
		// view's centre, e.g. (100, 50) for a 200 by 100 view.
		long now = SystemClock.uptimeMillis();
		// Only DOWN and UP are sent, with no MOVE in between, so the touch handling sees a tap and
		// not a drag.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
	}

	static void account(TestSupport.Customer customer, int company) throws Exception
	{
		// Creates the account on the server with the customer's token, without going through any
		// screen.
		TestSupport.post("createCompanyAccount", customer.token, "company_id", String.valueOf(company));
	}

	/** The Cafe Modra Centrum cashier books an action on a fresh QR code of the customer. */
	static void cashier(TestSupport.Customer customer, String action, String price) throws Exception
	{
		// The cashier logs in on its own and gets a separate token from the customer's.
		String cashier = TestSupport.token("pokladna@modra.example", "pokladna1");
		// Each call asks for a new code, so two bookings in one test use two different codes.
		String qr = TestSupport.post("newQr", customer.token).getJSONObject("data").getString("code");
		// The cashier verifies the code before the booking action is posted with it.
		TestSupport.post("verifyQr", cashier, "qr", qr);
		JSONObject reply = TestSupport.post(action, cashier, "qr", qr, "price", price);
		// The whole reply serves as the failure message, so a rejected booking shows the server's
		// answer.
		assertEquals(reply.toString(), "ok", reply.getString("status"));
	}

	private static ViewPager pager(Activity main)
	{
		// The id names a MultiPagerContainer; the helpers read pages and the current item from the
		// ViewPager inside it.
		return ((MultiPagerContainer) main.findViewById(R.id.accounts_pager)).getViewPager();
	}

	/** Taps the logo of the account the pager shows, sliding to the account's details. */
	private static void openDetails(Activity main) throws Exception
	{
		ViewPager pager = pager(main);
		// The shown page is the child whose left edge equals the pager's scroll offset, e.g. with
		// 480-pixel pages and scrollX 480 the second page matches.
		for (int i = 0; i < pager.getChildCount(); i++)
		{
			View page = pager.getChildAt(i);
			if (page.getLeft() == pager.getScrollX())
			{
				// Every child that matches gets a tap; only the current page's logo is expected to
				// match.
				tap(page.findViewById(R.id.account_company_image));
			}
		}
		settle();
		// The last-transactions block being visible confirms the slide happened before the callers
		// assert on the details.
		assertEquals(View.VISIBLE, main.findViewById(R.id.account_last_trans).getVisibility());
	}

	private static int icon(Activity main, int id)
	{
		// Robolectric's drawable shadow keeps the resource id a drawable was made from, so icons
		// are compared by resource id.
		return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static Dialog dialog()
	{
		// Gives the most recently shown dialog, so it must be called after the action that opens
		// the wanted one.
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void pagerShowsEachAccountWithLogoNameExtrasAndCredits() throws Exception
	{
		TestSupport.Customer customer = TestSupport.registerCustomer();
		account(customer, 1);
		account(customer, 2);
		// Credits are booked at the first account only, which the second page's hidden credits
		// rely on.
		cashier(customer, "addCreditsToCustomer", "20");
		MainActivity main = openAccounts(customer);

		assertEquals(View.GONE, main.findViewById(R.id.accounts_none_account).getVisibility());
		assertEquals(2, pager(main).getAdapter().getCount());
		assertEquals("Cafe Modra", text(main, R.id.account_company_name));
		// Key and value sit in separate views and are compared joined, so the space has to come
		// from one of them.
		assertEquals("Cash back 5 %", text(main, R.id.account_extra1_key) + text(main, R.id.account_extra1_value));
		assertEquals("Open 7:00 - 20:00", text(main, R.id.account_extra2_key) + text(main, R.id.account_extra2_value));
		assertEquals("20", text(main, R.id.accounts_credits));
		assertEquals(View.VISIBLE, main.findViewById(R.id.accounts_credits).getVisibility());
		TestSupport.screenshot(main, "accounts_pager");

		// a swipe to the left shows the next account
		View container = main.findViewById(R.id.accounts_pager);
		long down = SystemClock.uptimeMillis();
		// The gesture starts at 90% of the width and moves left 8% per step; ten steps reach 10%,
		// where the UP is also sent (90% minus 80%).
		float y = container.getHeight() / 2f, x = container.getWidth() * 0.9f;
		container.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++)
		{
			// Each MOVE comes 20 ms after the last, giving the pager a speed as well as a
			// distance.
			container.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, x - i * container.getWidth() * 0.08f, y, 0));
		}
		container.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, x - container.getWidth() * 0.8f, y, 0));
		// the pager scrolls as the screen draws its frames
		Canvas frame = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		// Twenty rounds of 50 ms advance the main looper by one second, drawing the window each
		// time so the scroll can move on.
		for (int i = 0; i < 20; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			main.getWindow().getDecorView().draw(frame);
		}
		assertEquals(1, pager(main).getCurrentItem());
		assertEquals("Bistro Zelena", text(main, R.id.account_company_name));
		assertEquals("Lunch 11:00 - 14:00", text(main, R.id.account_extra2_key) + text(main, R.id.account_extra2_value));
		// INVISIBLE rather than GONE: the credits view keeps its place but hides for the account
		// with nothing booked.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.accounts_credits).getVisibility());
	}

	@Test
	public void logoSlidesToLastTransactionsAndATransactionShowsItsQrCode() throws Exception
	{
		TestSupport.Customer customer = TestSupport.registerCustomer();
		account(customer, 1);
		cashier(customer, "addCreditsToCustomer", "20");
		// The payment comes after the top-up, so it is the newer transaction and the first row.
		cashier(customer, "payWithQr", "3.5");
		MainActivity main = openAccounts(customer);
		openDetails(main);

		ListView list = main.findViewById(R.id.account_list_last_tran);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.account_last_trans_none).getVisibility());
		// getChildCount counts rows laid out, which equals two only while both transactions fit on
		// screen.
		assertEquals(2, list.getChildCount());
		View paid = list.getChildAt(0);
		assertEquals("Payment at Cafe Modra Centrum", text(paid, R.id.row_last_tran_name));
		assertEquals("-3.5", text(paid, R.id.row_last_tran_credits));
		// The date is checked loosely: four digits somewhere, then later a time such as 9:05, so
		// its exact format may change.
		assertTrue(text(paid, R.id.row_last_tran_date).matches(".*\\d{4}.*\\d:\\d\\d.*"));
		assertEquals("+20", text(list.getChildAt(1), R.id.row_last_tran_credits));
		TestSupport.screenshot(main, "account_last_transactions");

		// Position 0 with id 0 goes through the list's item click listener rather than the row's
		// own click.
		list.performItemClick(paid, 0, 0);
		settle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.account_qrcode_layout).getVisibility());
		assertEquals("Payment at Cafe Modra Centrum", text(main, R.id.last_tran_name));
		assertEquals("-3.5", text(main, R.id.last_tran_credits));
		// The detail must show the same date string as the row, whatever format both use.
		assertEquals(text(paid, R.id.row_last_tran_date), text(main, R.id.last_tran_date));
		assertTrue(((ImageView) main.findViewById(R.id.account_qrcode)).getDrawable() != null);
	}

	@Test
	public void settingsSwitchesStayFlippedTermsOpenAndRemoveAsksFirst() throws Exception
	{
		TestSupport.Customer customer = TestSupport.registerCustomer();
		account(customer, 1);
		MainActivity main = openAccounts(customer);
		openDetails(main);
		// no transactions yet
		assertEquals(View.VISIBLE, main.findViewById(R.id.account_last_trans_none).getVisibility());
		// Starting icons are check_button for email and ok_button for push; a click on each layout
		// swaps its icon.
		assertEquals(R.drawable.check_button, icon(main, R.id.account_settings_email));
		assertEquals(R.drawable.ok_button, icon(main, R.id.account_settings_push));

		main.findViewById(R.id.account_settings_layout1).performClick();
		settle();
		main.findViewById(R.id.account_settings_layout2).performClick();
		settle();
		assertEquals(R.drawable.ok_button, icon(main, R.id.account_settings_email));
		assertEquals(R.drawable.check_button, icon(main, R.id.account_settings_push));

		// the next newAcclist has them as flipped
		main.findViewById(R.id.main_btn_accounts).performClick();
		settle();
		openDetails(main);
		assertEquals(R.drawable.ok_button, icon(main, R.id.account_settings_email));
		assertEquals(R.drawable.check_button, icon(main, R.id.account_settings_push));

		main.findViewById(R.id.account_settings_tos).performClick();
		Intent terms = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, terms.getAction());
		assertEquals("https://modra.example/terms", terms.getDataString());

		main.findViewById(R.id.account_remove).performClick();
		AlertDialog confirm = (AlertDialog) dialog();
		// Only the message's end is fixed: a space followed by the company name.
		assertTrue(((TextView) confirm.findViewById(android.R.id.message)).getText().toString().endsWith(" Cafe Modra"));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.accounts_none_account).getVisibility());
		// The server is asked directly, so the removal is confirmed beyond what the screen shows.
		assertEquals(0, TestSupport.post("newAcclist", customer.token).getJSONObject("data").getJSONArray("companies").length());
	}

	@Test
	public void buyingCreditsAddsThemToTheAccount() throws Exception
	{
		TestSupport.Customer customer = TestSupport.registerCustomer();
		account(customer, 1);
		cashier(customer, "addCreditsToCustomer", "20");
		MainActivity main = openAccounts(customer);
		openDetails(main);

		main.findViewById(R.id.accounts_basket).performClick();
		settle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.buy_credit_block).getVisibility());
		assertEquals("Cafe Modra", text(main, R.id.buy_credit_name));
		assertEquals("20", text(main, R.id.buy_credit_label_credits));
		((EditText) main.findViewById(R.id.buy_credit_edittext)).setText("12.5");
		main.findViewById(R.id.buy_credit_btn).performClick();
		settle();
		// The dialog shows the new balance with two decimals: 20 held plus 12.5 bought gives
		// 32.50.
		assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().contains("32.50"));
		dialog().dismiss();

		main.findViewById(R.id.main_btn_accounts).performClick();
		settle();
		// After the tab reloads, the same balance shows without trailing zeros, as 32.5.
		assertEquals("32.5", text(main, R.id.accounts_credits));
	}

	@Test
	public void complaintsListTheShopsComplaintsAgainstThePhone() throws Exception
	{
		// the seeded complaints are against this phone: register it by hand, as the app does
		TestSupport.Customer customer = new TestSupport.Customer();
		customer.phone = "+421900111222";
		customer.email = "complaints@test.example";
		// Both password fields are hashed the same way by TestSupport.hashed before sending.
		String[] form = {"telefon", customer.phone, "email", customer.email, "password", TestSupport.hashed(customer.password),
				"password_repeat", TestSupport.hashed(customer.password), "sex", "1", "name", "Peter Reklamacia"};
		// The first register call sends the form without a code; the second repeats it with the
		// SMS code appended.
		TestSupport.post("register", null, form);
		// copyOf pads the two new slots with null, and they are filled in next.
		String[] withCode = java.util.Arrays.copyOf(form, form.length + 2);
		withCode[form.length] = "sms_code";
		withCode[form.length + 1] = TestSupport.sms(customer.phone);
		// The token of the second reply is what later calls use in place of registerCustomer's.
		customer.token = TestSupport.post("register", null, withCode).getJSONObject("data").getString("token");
		account(customer, 1);
		MainActivity main = openAccounts(customer);

		assertEquals(View.VISIBLE, main.findViewById(R.id.accounts_compl).getVisibility());
		main.findViewById(R.id.accounts_compl).performClick();
		settle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.complaints_box).getVisibility());
		ListView list = main.findViewById(R.id.complaints_list);
		// Both seeded complaints must be laid out as rows at once for this count to hold.
		assertEquals(2, list.getChildCount());
		View first = list.getChildAt(0);
		assertEquals("Coffee grinder", text(first, R.id.row_compl_name));
		assertEquals("Being assessed", text(first, R.id.row_compl_state));
		assertEquals("Cafe Modra", text(first, R.id.row_compl_company));
		assertEquals("The grinder makes a noise.", text(first, R.id.row_compl_note));
		// Only the end of the id is fixed, so any prefix before the number passes.
		assertTrue(text(first, R.id.row_compl_id).endsWith("1001"));
		assertEquals("Repaired", text(list.getChildAt(1), R.id.row_compl_state));
	}

	@Test
	public void branchesListAddressAndDistanceAndOpenMapAndWeb() throws Exception
	{
		TestSupport.Customer customer = TestSupport.registerCustomer();
		account(customer, 1);
		MainActivity main = openAccounts(customer);

		main.findViewById(R.id.accounts_in_branches_btn).performClick();
		settle();
		View branches = main.findViewById(R.id.account_include);
		assertEquals(View.VISIBLE, branches.getVisibility());
		assertEquals("Cafe Modra", text(branches, R.id.account_branch_detail_name));
		ListView list = branches.findViewById(R.id.account_list_branches);
		assertEquals(2, list.getChildCount());
		View nearest = list.getChildAt(0);
		assertEquals("Cafe Modra Centrum", text(nearest, R.id.branch_row_name));
		assertEquals("Obchodna 12", text(nearest, R.id.branch_row_address));
		assertEquals("811 06 Bratislava", text(nearest, R.id.branch_row_address2));
		// Under a kilometre the distance is in whole metres; above it, in kilometres with one
		// decimal, as the second row shows.
		assertEquals("543 m", text(nearest, R.id.branch_row_distance));
		assertEquals("3.0 km", text(list.getChildAt(1), R.id.branch_row_distance));

		nearest.performClick();
		Intent map = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// The map query joins street and city with a plus, while the space inside the street stays
		// as it is.
		assertEquals("geo:0,0?q=Obchodna 12+Bratislava", map.getDataString());
		branches.findViewById(R.id.account_company_detail_web).performClick();
		// The web button starts its own view intent, read as the next one in the queue.
		assertEquals("https://modra.example/", shadowOf(main).getNextStartedActivity().getDataString());
	}
}
