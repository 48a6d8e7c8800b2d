package com.ralrorel.scandeal.terminal;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.widget.TextView;

import com.ralrorel.scandeal.R;
import com.ralrorel.scandeal.TestSupport;
import com.ralrorel.scandeal.terminal.activities.TerminalMainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Both sides of the counter for the terminal tests: the cashier's screen and the customer's phone. */
final class Counter
{
	static final String CASHIER = "pokladna@modra.example";

	private Counter()
	{
	}

	/** The cashier logs in from the launcher with the camera permission granted or denied. */
	static TerminalMainActivity terminal(String email, String password, boolean camera)
	{
		if (camera)
		{
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		}
		else
		{
			shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
		}
		TerminalMainActivity terminal = (TerminalMainActivity) TestSupport.logIn(email, password);
		TestSupport.idleUntil(() -> true);
		return terminal;
	}

	/** A new customer with an account at Cafe Modra holding the given credits (bought from the phone). */
	static TestSupport.Customer customer(int credits) throws Exception
	{
		TestSupport.Customer customer = TestSupport.registerCustomer();
		TestSupport.post("createCompanyAccount", customer.token, "company_id", "1");
		if (credits > 0)
		{
			TestSupport.post("addCredits", customer.token, "pid", "1", "credits", String.valueOf(credits));
		}
		return customer;
	}

	/** The code the customer's Home shows (newQr). */
	static String qr(TestSupport.Customer customer) throws Exception
	{
		return TestSupport.post("newQr", customer.token).getJSONObject("data").getString("code");
	}

	/** The customer's account at Cafe Modra as the phone's account list gives it. */
	static JSONObject account(TestSupport.Customer customer) throws Exception
	{
		JSONArray companies = TestSupport.post("newAcclist", customer.token).getJSONObject("data").getJSONArray("companies");
		for (int i = 0; i < companies.length(); i++)
		{
			if (companies.getJSONObject(i).getInt("id") == 1)
			{
				return companies.getJSONObject(i);
			}
		}
		throw new AssertionError("no account");
	}

	/** Taps the scan button and shows the code to the camera; returns once the reply is handled. */
	static void scan(TerminalMainActivity terminal, String code) throws Exception
	{
		Dialog before = ShadowDialog.getLatestDialog();
		terminal.findViewById(R.id.terminal_btn_record).performClick();
		TestSupport.idleUntil(() -> true);
		TestSupport.showToCamera(terminal, code);
		TextView message = terminal.findViewById(R.id.terminal_message);
		TestSupport.idleUntil(() -> message.getText().length() > 0 || ShadowDialog.getLatestDialog() != before);
	}

	/** Types the price, taps confirm and returns the message of the dialog that the reply opens. */
	static String confirm(TerminalMainActivity terminal, String price)
	{
		if (price != null)
		{
			((TextView) terminal.findViewById(R.id.terminal_input)).setText(price);
		}
		Dialog before = ShadowDialog.getLatestDialog();
		terminal.findViewById(R.id.terminal_btn_confirm).performClick();
		TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != before);
		return dialogText();
	}

	static String dialogText()
	{
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	/** The cashier's own session, to make a past payment as the terminal would have. */
	static JSONObject pay(TestSupport.Customer customer, String price) throws Exception
	{
		String token = TestSupport.token(CASHIER, "pokladna1");
		String code = qr(customer);
		TestSupport.post("payWithQr", token, "qr", code, "price", price);
		return new JSONObject().put("code", code);
	}
}
