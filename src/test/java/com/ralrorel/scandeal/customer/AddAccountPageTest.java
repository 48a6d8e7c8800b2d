/*
 * Tests the search panel that lists shops where the customer has no account, and the flow that
 * adds one. It reuses the login, account and text helpers of AccountsPageTest and closes the panel
 * after each test. Rows are read from laid-out child views and also from the adapter's
 * NewBranchesModel items, which reach positions off screen. Adding an account goes through a terms
 * dialog with a checkbox. The server's account list is queried directly to see whether anything
 * was sent.
 */
package com.ralrorel.scandeal.customer;

import static com.ralrorel.scandeal.TestSupport.closeSearchPanel;
import static com.ralrorel.scandeal.TestSupport.settle;
import static com.ralrorel.scandeal.customer.AccountsPageTest.account;
import static com.ralrorel.scandeal.customer.AccountsPageTest.openAccounts;
import static com.ralrorel.scandeal.customer.AccountsPageTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ralrorel.scandeal.R;
import com.ralrorel.scandeal.TestSupport;
import com.ralrorel.scandeal.activities.Header;
import com.ralrorel.scandeal.customer.activities.MainActivity;
import com.ralrorel.scandeal.customer.activities.MultiPagerContainer;
import com.ralrorel.scandeal.models.NewBranchesModel;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The search panel of shops without an account, and adding an account at one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddAccountPageTest
{
	@After
	public void leavePanelClosed() throws Exception
	{
		closeSearchPanel();
	}

	private static String name(ListView list, int position)
	{
		// Reads the model behind a position instead of a row view, so items off screen can be
		// checked too.
		return ((NewBranchesModel) list.getAdapter().getItem(position)).getName_branches();
	}

	@Test
	public void withoutAccountsTheShopsListNearestFirstPagedByTenAndFiltered() throws Exception
	{
		MainActivity main = openAccounts(TestSupport.registerCustomer());
		assertEquals(View.VISIBLE, main.findViewById(R.id.accounts_none_account).getVisibility());

		ListView list = main.findViewById(R.id.search_list);
		assertEquals(View.VISIBLE, list.getVisibility());
		// The first page holds ten shops; the next load below brings the total to twelve.
		assertEquals(10, list.getAdapter().getCount());
		assertEquals("Cafe Modra Centrum", text(list.getChildAt(0), R.id.add_account_row_name));
		assertEquals("543 m", text(list.getChildAt(0), R.id.add_account_row_distance));
		assertEquals("Cash back", text(list.getChildAt(0), R.id.add_account_row_extra1_key));
		assertEquals("Bistro Zelena Nivy", name(list, 1));

		// scrolled to its end, the list loads the next ten
		list.setSelection(9);
		settle();
		assertEquals(12, list.getAdapter().getCount());
		assertEquals("Kniha a Caj Kosice", name(list, 11));

		((EditText) main.findViewById(R.id.search_input)).setText("petrzalka");
		// The filter replaces the list rather than adding to it, leaving one match.
		main.findViewById(R.id.search_button).performClick();
		settle();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Cafe Modra Petrzalka", name(list, 0));
	}

	@Test
	public void aRowOpensAddAccountAndTheTickedTermsCreateTheAccount() throws Exception
	{
		TestSupport.Customer customer = TestSupport.registerCustomer();
		// An account at company 2 already exists, so company 1's shops are expected at the top of
		// the panel.
		account(customer, 2);
		MainActivity main = openAccounts(customer);
		assertEquals("Bistro Zelena", text(main, R.id.account_company_name));

		// the header's middle button opens the search panel
		Header header = main.findViewById(R.id.main_header);
		long now = SystemClock.uptimeMillis();
		// Only a DOWN is sent, at the centre and five pixels lower; the header reacts to the press
		// itself.
		header.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, header.getWidth() / 2f, header.getHeight() / 2f + 5, 0));
		settle();
		ListView list = main.findViewById(R.id.search_list);
		assertEquals("Cafe Modra Centrum", name(list, 0));
		assertEquals("Cafe Modra Petrzalka", name(list, 1));
		list.getChildAt(0).performClick();
		settle();

		assertEquals("Cafe Modra Centrum", text(main, R.id.add_account_name));
		assertEquals("Cash back 5 %", text(main, R.id.add_account_extra1_key) + text(main, R.id.add_account_extra1_value));
		assertEquals("Wi-Fi free", text(main, R.id.add_account_extra3_key) + text(main, R.id.add_account_extra3_value));
		TestSupport.screenshot(main, "add_account");

		main.findViewById(R.id.add_account_image).performClick();
		settle();
		AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
		// without the tick: a reminder, and nothing is sent
		terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		// The latest dialog is now a new one, the reminder, and no longer the terms dialog.
		assertNotSame(terms, ShadowDialog.getLatestDialog());
		assertEquals(main.getString(R.string.add_account_tos_conf),
				((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		ShadowDialog.getLatestDialog().dismiss();
		// The server still holds only the single account created at the start.
		JSONArray accounts = TestSupport.post("newAcclist", customer.token).getJSONObject("data").getJSONArray("companies");
		assertEquals(1, accounts.length());

		// The checkbox is ticked inside the same terms dialog, which still takes clicks after the
		// reminder.
		terms.findViewById(R.id.add_account_chekbox).performClick();
		terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		accounts = TestSupport.post("newAcclist", customer.token).getJSONObject("data").getJSONArray("companies");
		assertEquals(2, accounts.length());
		// the accounts tab opens on the new account
		assertEquals(1, ((MultiPagerContainer) main.findViewById(R.id.accounts_pager)).getViewPager().getCurrentItem());
		assertEquals("Cafe Modra", text(main, R.id.account_company_name));
	}
}
