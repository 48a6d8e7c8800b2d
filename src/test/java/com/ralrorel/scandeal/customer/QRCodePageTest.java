/*
 * Robolectric tests of Home's QR code page against the backend reached through TestSupport.post,
 * where a cashier's token acts as the shop's terminal. setUp hooks ShadowMediaPlayer so that every
 * player the app creates is recorded, and it logs the cashier in. openQr then sets main and code,
 * which the terminal calls, pay and nextPoll all use, so openQr must run before them. The page's
 * polling is followed by reading its private handler field by reflection, and a new handler object
 * marks a new poll. The tests check the page's labels and views, the sound started last, the
 * stored tip percent and server figures such as credits, tips and likes.
 */
package com.ralrorel.scandeal.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ralrorel.scandeal.R;
import com.ralrorel.scandeal.TestSupport;
import com.ralrorel.scandeal.customer.activities.MainActivity;
import com.ralrorel.scandeal.helpers.ApiRestClient;
import com.ralrorel.scandeal.helpers.AppPreferences;
import com.ralrorel.scandeal.helpers.LevelPage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Home's QR code page: the code, the cashier paying it, the tip, the feedback and the poll's error replies. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRCodePageTest
{
	/**
	 * One shadow per MediaPlayer created, in creation order; played reads the last one.
	 */
	private final List<ShadowMediaPlayer> sounds = new ArrayList<>();
	/**
	 * Token of the terminal account, which verifies, charges and gives cashback on the customer's
	 * code.
	 */
	private String cashier;
	private MainActivity main;
	/**
	 * The code that openQr reads back from the page's QR image.
	 */
	private String code;

	@Before
	public void setUp() throws Exception
	{
		// the device plays every sound; the test hears which
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
		cashier = TestSupport.token("pokladna@modra.example", "pokladna1");
	}

	/** A new customer; a member has an account at Cafe Modra with 20 credits added at its counter. */
	private TestSupport.Customer customer(boolean member) throws Exception
	{
		TestSupport.Customer customer = TestSupport.registerCustomer();
		if (member)
		{
			TestSupport.post("createCompanyAccount", customer.token, "company_id", "1");
			// A separate code from newQr is used at the counter to add the 20 credits, before the
			// page's own code exists.
			String counter = TestSupport.post("newQr", customer.token).getJSONObject("data").getString("code");
			TestSupport.post("addCreditsToCustomer", cashier, "price", "20", "qr", counter);
		}
		return customer;
	}

	private String terminal(String action, String... keyValues) throws Exception
	{
		JSONObject reply = TestSupport.post(action, cashier, keyValues);
		// The whole reply is the failure message, so an error reply shows what the server said.
		assertEquals(reply.toString(), "ok", reply.getString("status"));
		// Gives "" when the data has no message, because optString is used.
		return reply.getJSONObject("data").optString("message");
	}

	/** Logs in, taps Home's circle and reads the code back from the QR image. */
	private void openQr(TestSupport.Customer customer) throws Exception
	{
		main = (MainActivity) TestSupport.logIn(customer.email, customer.password);
		main.findViewById(R.id.home_circle).performClick();
		code = TestSupport.qrPageCode(main);
	}

	/** The handler of the page's next poll, set each time checkQr answers timed_out. */
	private Object nextPoll() throws Exception
	{
		// qrCodePage's declared type is used to find "handler", so the field must be declared on
		// that type itself.
		Field page = MainActivity.class.getDeclaredField("qrCodePage");
		page.setAccessible(true);
		Field handler = page.getType().getDeclaredField("handler");
		handler.setAccessible(true);
		return handler.get(page.get(main));
	}

	private void waitForPoll(Object previous)
	{
		// Holds once a handler exists and is not the same object as previous; passing null waits
		// for the first poll.
		TestSupport.idleUntil(() -> {
			try { Object now = nextPoll(); return now != null && now != previous; } catch (Exception e) { throw new AssertionError(e); }
		});
	}

	private static String text(android.app.Activity screen, int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void pay(String price) throws Exception
	{
		terminal("verifyQr", "qr", code);
		terminal("payWithQr", "qr", code, "price", price);
		// The terminal calls run outside the app, so the page only shows the payment after a later
		// poll.
		TestSupport.pollUntil(() -> main.findViewById(R.id.qr_code_layout_payment_done).getVisibility() == View.VISIBLE);
	}

	/** The sound started last. */
	private int played()
	{
		// Fails with an index error if no player was created, and the assertion fails if the last
		// player is not started.
		ShadowMediaPlayer last = sounds.get(sounds.size() - 1);
		assertEquals(ShadowMediaPlayer.State.STARTED, last.getState());
		return last.getSourceResId();
	}

	private double credits(TestSupport.Customer customer) throws Exception
	{
		// Reads the first company's credits; a member has only the account at company 1.
		return TestSupport.post("newAcclist", customer.token).getJSONObject("data").getJSONArray("companies").getJSONObject(0).getDouble("credits");
	}

	@Test
	public void homeCircleShowsTheCustomersCode() throws Exception
	{
		TestSupport.Customer customer = customer(true);
		openQr(customer);
		assertEquals(LevelPage.QRCode, MainActivity.level_page);
		assertEquals(View.VISIBLE, main.findViewById(R.id.qr_code_label1).getVisibility());
		// The valid-until label only has to contain more than five characters.
		assertTrue(text(main, R.id.qr_code_label_valid_until).length() > 5);
		TestSupport.screenshot(main, "qr_before_payment");

		// the cashier's terminal scans that image: it is this customer's code
		String message = terminal("verifyQr", "qr", code);
		// The terminal's reply names this customer with the 20.00 credits added in customer(true).
		assertTrue(message, message.startsWith(customer.name + ", credits: 20.00"));
	}

	@Test
	public void paymentShowsOnThePageAfterTimedOutPolls() throws Exception
	{
		openQr(customer(true));
		waitForPoll(null);
		Object first = nextPoll();
		// Moves the clock 4 s, so the next poll is scheduled and the test can see a new handler
		// after a timed-out reply.
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		waitForPoll(first);
		assertEquals(View.VISIBLE, main.findViewById(R.id.qr_code_layout_main).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.qr_code_layout_payment_done).getVisibility());

		pay("5");
		assertEquals("Payment at Cafe Modra Centrum", text(main, R.id.qr_code_label_payment_done));
		assertEquals("Credits paid", text(main, R.id.qr_code_label_CreditsPaid));
		assertEquals("5.00", text(main, R.id.qr_code_label_cost));
		// 20 credits minus the 5 paid leaves 15.00.
		assertEquals("15.00", text(main, R.id.qr_code_label_credits_remaining));
		assertEquals(View.VISIBLE, main.findViewById(R.id.qr_code_btn_Tringelt).getVisibility());
		assertEquals(R.raw.cash, played());
		TestSupport.screenshot(main, "qr_after_payment");
	}

	@Test
	public void notPaidYetKeepsThePageAndPollsAgain() throws Exception
	{
		openQr(customer(true));
		// the server says so in error_status; its message is text for people
		waitForPoll(null);
		assertEquals(LevelPage.QRCode, MainActivity.level_page);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void cashbackPlaysCoinsAndOffersNoTip() throws Exception
	{
		openQr(customer(true));
		// Uses terminal, so the cashback reply must have status "ok".
		terminal("cashback", "qr", code, "price", "40");
		TestSupport.pollUntil(() -> main.findViewById(R.id.qr_code_layout_payment_done).getVisibility() == View.VISIBLE);
		assertEquals("2.00", text(main, R.id.qr_code_label_cost));
		// Cashback of 2.00 on the 40 price adds to the 20 credits, giving 22.00.
		assertEquals("22.00", text(main, R.id.qr_code_label_credits_remaining));
		assertEquals(View.GONE, main.findViewById(R.id.qr_code_btn_Tringelt).getVisibility());
		assertEquals(R.raw.coins, played());
	}

	@Test
	public void tipMovesCreditsToTheShopsTips() throws Exception
	{
		TestSupport.Customer customer = customer(true);
		openQr(customer);
		pay("5");
		// Read after the payment, so the later difference counts only this tip.
		double tipsBefore = TestSupport.post("tringeltList", cashier).getJSONObject("data").getDouble("amount_today");

		main.findViewById(R.id.qr_code_btn_Tringelt).performClick();
		assertEquals("5.00", text(main, R.id.qr_code_tringelt_lable_credit));
		((SeekBar) main.findViewById(R.id.qr_code_tringelt_seekbar)).setProgress(10);
		// Progress 10 on the 5.00 paid gives 0.50 in credits.
		assertEquals("0.50", text(main, R.id.qr_code_tringelt_lable_in_credit));
		main.findViewById(R.id.qr_code_btn_Tringelt_confirm).performClick();
		// The tip button becomes INVISIBLE, not GONE, once the tip has been sent.
		TestSupport.idleUntil(() -> main.findViewById(R.id.qr_code_btn_Tringelt).getVisibility() == View.INVISIBLE);

		assertEquals(View.VISIBLE, main.findViewById(R.id.qr_code_layout_payment_done).getVisibility());
		assertEquals(R.raw.tringelt, played());
		assertEquals(10, AppPreferences.getInstance().getInt("tringeltPercent"));
		// 15 left after the payment minus the 0.50 tip gives 14.5.
		assertEquals(14.5, credits(customer), 0.001);
		JSONObject tips = TestSupport.post("tringeltList", cashier).getJSONObject("data");
		assertEquals(tipsBefore + 0.5, tips.getDouble("amount_today"), 0.001);
		JSONArray rows = tips.getJSONArray("data");
		assertEquals("0.50", rows.getJSONObject(rows.length() - 1).getString("amount"));
	}

	@Test
	public void feedbackIsSentAndThePageCloses() throws Exception
	{
		openQr(customer(true));
		pay("3");
		String likes = likes();

		main.findViewById(R.id.btn_show_feedback).performClick();
		// Advances the clock 1 s before checking that the feedback layout is visible.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, main.findViewById(R.id.feedback_layout).getVisibility());
		main.findViewById(R.id.feedback_yes).performClick();
		((EditText) main.findViewById(R.id.feedback_text)).setText("Quick and friendly");
		main.findViewById(R.id.feedback_send).performClick();
		TestSupport.idleUntil(() -> main.findViewById(R.id.home_circle) != null);

		// likes are strings, so both readings are parsed before comparing.
		assertEquals(Integer.parseInt(likes) + 1, Integer.parseInt(likes()));
	}

	/** The likes of Cafe Modra, as a customer without an account there sees them. */
	private String likes() throws Exception
	{
		// Each call registers a new customer without an account, so the two readings in the
		// feedback test come from different customers.
		JSONArray branches = TestSupport.post("getListOfBranchesWithoutAccount", customer(false).token, "search", "Modra Centrum")
				.getJSONObject("data").getJSONArray("branches");
		return branches.getJSONObject(0).getString("like");
	}

	@Test
	public void noAccountOffersToCreateOne() throws Exception
	{
		openQr(customer(false));
		// Called directly rather than through terminal, because this reply is an error that
		// terminal's "ok" check would reject.
		JSONObject reply = TestSupport.post("verifyQr", cashier, "qr", code);
		assertEquals("no_account", reply.getJSONObject("data").getString("error_status"));

		// The page finds out about the missing account on a later poll, so the dialog may appear
		// only after several loop runs.
		TestSupport.pollUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("Cafe Modra"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idleUntil(() -> main.findViewById(R.id.add_account_name) != null);
		assertEquals(LevelPage.AddAccount, MainActivity.level_page);
		assertEquals("Cafe Modra", text(main, R.id.add_account_name));
	}

	@Test
	public void anotherErrorClosesThePageWithItsMessage() throws Exception
	{
		openQr(customer(true));
		waitForPoll(null);
		// the next poll is answered with an error: the code is not this session's customer's
		ApiRestClient.setToken(customer(false).token);
		TestSupport.pollUntil(() -> main.findViewById(R.id.home_circle) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertEquals("Unknown code.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
	}
}
