/*
 * The tests prepare a customer through Counter's server calls, log the cashier in, scan a code
 * with Counter.scan and check which action buttons the reply shows before confirming with
 * Counter.confirm. The kind of code decides the buttons: a customer's QR code, a reservation's
 * hash and a past transaction's code each give a different set, and an unknown code gives none.
 * After confirming, the tests read the customer's account back from the server to check the
 * credits the terminal reported.
 */
package com.ralrorel.scandeal.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.TextView;

import com.ralrorel.scandeal.R;
import com.ralrorel.scandeal.TestSupport;
import com.ralrorel.scandeal.terminal.activities.TerminalMainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The cashier scans a code from the customer's phone and books what the code allows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TerminalScanTest
{
	/**
	 * The order here fixes the digit positions in the string that shown builds: storno, sale, cash
	 * back, cerpat, add credits.
	 */
	private static final int[] BUTTONS = {R.id.terminal_main_btn_storno, R.id.terminal_main_btn_sale, R.id.terminal_main_btn_cash_back,
			R.id.terminal_main_btn_cerpat, R.id.terminal_main_btn_add_credits};

	private static String shown(TerminalMainActivity terminal)
	{
		StringBuilder s = new StringBuilder();
		for (int id : BUTTONS)
		{
			// Each button gives '1' when VISIBLE and '0' otherwise, GONE and INVISIBLE alike;
			// "00111" therefore means cash back, cerpat and add credits are shown.
			s.append(terminal.findViewById(id).getVisibility() == View.VISIBLE ? '1' : '0');
		}
		return s.toString();
	}

	private static String text(TerminalMainActivity terminal, int id)
	{
		return ((TextView) terminal.findViewById(id)).getText().toString();
	}

	@Test
	public void scanShowsTheShopsButtonsWithTheDefaultChosen() throws Exception
	{
		// 4 credits make the message read "credits: 4.00" after the scan.
		TestSupport.Customer customer = Counter.customer(4);
		TerminalMainActivity terminal = Counter.terminal(Counter.CASHIER, "pokladna1", true);
		Counter.scan(terminal, Counter.qr(customer));

		assertEquals("00111", shown(terminal));
		assertEquals("Pay from credits", text(terminal, R.id.terminal_title));
		assertEquals(customer.name + ", credits: 4.00", text(terminal, R.id.terminal_message));
		// The cerpat button's text is coloured zlta, marking it as the action chosen by default,
		// which sets the title and shows the price input.
		assertEquals(terminal.getResources().getColor(R.color.zlta), ((TextView) terminal.findViewById(R.id.terminal_main_btn_cerpat_text)).getCurrentTextColor());
		assertEquals(View.VISIBLE, terminal.findViewById(R.id.terminal_input).getVisibility());
		TestSupport.screenshot(terminal, "terminal_after_scan");
	}

	@Test
	public void drawPaysFromTheCustomersCredits() throws Exception
	{
		TestSupport.Customer customer = Counter.customer(10);
		String code = Counter.qr(customer);
		TerminalMainActivity terminal = Counter.terminal(Counter.CASHIER, "pokladna1", true);
		Counter.scan(terminal, code);

		// Confirming 2.5 of 10 credits leaves 10 - 2.5 = 7.50, and the account on the server
		// agrees.
		assertEquals("Paid 2.50 credits. The customer has 7.50 credits left.", Counter.confirm(terminal, "2.5"));
		assertEquals(7.5, Counter.account(customer).getDouble("credits"), 0.001);
		// checkQr from the customer's side shows the same price and remainder the terminal
		// reported.
		JSONObject page = TestSupport.post("checkQr", customer.token, "qr", code).getJSONObject("data");
		assertEquals("2.50", page.getString("price"));
		assertEquals("7.50", page.getString("acc_remaining"));
		// After the payment the scan button is back for the next customer.
		assertEquals(View.VISIBLE, terminal.findViewById(R.id.terminal_btn_record).getVisibility());
	}

	@Test
	public void cashBackAndTopUpOnTheCustomersCode() throws Exception
	{
		// Starting from 0 credits, cash back on a purchase of 20 brings the account to 1.00
		// credits.
		TestSupport.Customer customer = Counter.customer(0);
		TerminalMainActivity terminal = Counter.terminal(Counter.CASHIER, "pokladna1", true);
		Counter.scan(terminal, Counter.qr(customer));
		terminal.findViewById(R.id.terminal_main_btn_cash_back).performClick();
		assertEquals("Cash back", text(terminal, R.id.terminal_title));
		assertEquals("Cash back of 1.00 credits for a purchase of 20.00. The customer has 1.00 credits.", Counter.confirm(terminal, "20"));

		// A second scan with a fresh code from newQr chooses add credits; adding 5 to the 1.00
		// from the cash back gives 6.00.
		Counter.scan(terminal, Counter.qr(customer));
		terminal.findViewById(R.id.terminal_main_btn_add_credits).performClick();
		assertEquals("Add credits", text(terminal, R.id.terminal_title));
		assertEquals("Added 5.00 credits. The customer has 6.00 credits.", Counter.confirm(terminal, "5"));
		assertEquals(6.0, Counter.account(customer).getDouble("credits"), 0.001);
	}

	@Test
	public void saleRedeemsTheReservationsCode() throws Exception
	{
		TestSupport.Customer customer = Counter.customer(0);
		// Reserves sale 510; the reservation's hash from the list is the code the cashier scans.
		TestSupport.post("createReservation", customer.token, "id_sale", "510");
		String hash = TestSupport.post("getListOfReservation", customer.token).getJSONObject("data")
				.getJSONArray("saleReservations").getJSONObject(0).getString("hash");
		TerminalMainActivity terminal = Counter.terminal(Counter.CASHIER, "pokladna1", true);
		Counter.scan(terminal, hash);

		// A reservation code shows only the sale button.
		assertEquals("01000", shown(terminal));
		assertEquals("Redeem: Hot chocolate", text(terminal, R.id.terminal_title));
		// A null price leaves the input untouched, since no amount is typed for a redemption.
		assertEquals("Redeemed: Hot chocolate for " + customer.name + ".", Counter.confirm(terminal, null));
		// After redeeming, the reservation's state reads 1.
		assertEquals(1, TestSupport.post("getListOfReservation", customer.token).getJSONObject("data")
				.getJSONArray("saleReservations").getJSONObject(0).getInt("state"));
		assertEquals(0.3, Counter.account(customer).getDouble("credits"), 0.001);
	}

	@Test
	public void stornoCancelsAPastTransaction() throws Exception
	{
		TestSupport.Customer customer = Counter.customer(10);
		// The cashier's own session pays 3 of the 10 credits, so the latest transaction has a qr
		// code to scan.
		Counter.pay(customer, "3");
		JSONArray ids = Counter.account(customer).getJSONArray("accounts_ids");
		JSONObject last = TestSupport.post("lastTransactions", customer.token, "id", ids.toString()).getJSONObject("data")
				.getJSONArray("transactions").getJSONObject(0);
		TerminalMainActivity terminal = Counter.terminal(Counter.CASHIER, "pokladna1", true);
		Counter.scan(terminal, last.getString("qr"));

		// A past transaction's code shows only storno, titled with the transaction's title.
		assertEquals("10000", shown(terminal));
		assertEquals("Cancel: " + last.getString("title"), text(terminal, R.id.terminal_title));
		// Cancelling returns the 3 credits: 7 + 3 = 10.00.
		assertEquals("The transaction was cancelled. The customer has 10.00 credits.", Counter.confirm(terminal, null));
		assertEquals(10.0, Counter.account(customer).getDouble("credits"), 0.001);
	}

	@Test
	public void aCodeTheServerRejectsShowsItsErrorAndNoButtons() throws Exception
	{
		TerminalMainActivity terminal = Counter.terminal(Counter.CASHIER, "pokladna1", true);
		// The wait inside scan ends on the new dialog, since the message stays empty here.
		Counter.scan(terminal, "NOT-A-CODE");
		assertEquals("Unknown code.", Counter.dialogText());
		assertEquals("00000", shown(terminal));
		assertEquals("", text(terminal, R.id.terminal_message));
	}

	@Test
	public void withoutTheCameraPermissionTheScanExplains() throws Exception
	{
		TerminalMainActivity terminal = Counter.terminal(Counter.CASHIER, "pokladna1", false);
		// With the permission denied, the login asks for CAMERA, the first permission in the last
		// request.
		assertTrue(shadowOf(terminal).getLastRequestedPermission().requestedPermissions[0].equals(Manifest.permission.CAMERA));
		// Tapping scan without the permission opens the camera_permissions dialog and leaves
		// terminal_include GONE.
		terminal.findViewById(R.id.terminal_btn_record).performClick();
		assertEquals(terminal.getString(R.string.camera_permissions), Counter.dialogText());
		assertEquals(View.GONE, terminal.findViewById(R.id.terminal_include).getVisibility());
	}
}
