/*
 * Robolectric tests of the offers search panel and of an offer's page, built on SalePageTest's
 * static helpers (customer, reserve, openOffers, panel, openOffer, waitFor and the dialog
 * helpers). Each test registers a customer, optionally with accounts and reservations, stores a
 * location and opens the offers tab. It then drives the panel's ListView, the offer page's image
 * and buttons, and the confirmation dialogs. Results are checked in the views, in the activity's
 * started intents and in the server's reservation list, so the expected names and counts depend on
 * the backend's fixed test offers.
 */
package com.ralrorel.scandeal.customer;

import static com.ralrorel.scandeal.customer.SalePageTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrorel.scandeal.R;
import com.ralrorel.scandeal.TestSupport;
import com.ralrorel.scandeal.customer.activities.MainActivity;
import com.ralrorel.scandeal.customer.components.SaleImage;
import com.ralrorel.scandeal.models.SaleModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** The offers search panel and an offer's page: finding, reserving, branches, sharing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OffersListTest
{
	@After
	public void after() throws Exception
	{
		// openOffers also closes the panel before logging in; closing it here as well keeps an
		// open panel from carrying into the next test.
		TestSupport.closeSearchPanel();
	}

	private static SaleModel row(ListView list, int position)
	{
		// getItemAtPosition reads the adapter's model, so it works for rows that are not laid out,
		// unlike getChildAt, which only returns the row views that exist.
		return (SaleModel) list.getItemAtPosition(position);
	}

	@Test
	public void offersNearTheStoredLocationAreListedAndSearched() throws Exception
	{
		// Account at company 3 plus reservation 508 give the list both a reserved row and rows
		// with credits.
		TestSupport.Customer customer = customer(3);
		reserve(customer, 508);
		// stored location in Kosice: its shop's offers come first
		MainActivity main = openOffers(customer, 48.7206f, 21.2578f);
		ListView list = panel(main);
		// The first load shows ten rows.
		assertEquals(10, list.getCount());
		assertEquals("Tea tasting", row(list, 0).getName());
		// getChildAt indexes the laid-out rows, which match positions only while the list is
		// unscrolled, so these checks come before setSelection.
		assertEquals("Kniha a Caj", text(list.getChildAt(0), R.id.sale_row_text));
		assertEquals("2", text(list.getChildAt(0), R.id.sale_row_amount));
		// the reserved offer shows the check mark instead of credits
		assertEquals("Book club", text(list.getChildAt(1), R.id.sale_row_name));
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.sale_row_state).getVisibility());
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.sale_row_amount).getVisibility());
		// Waits for the third row's sale_bitmap to be downloaded so that the screenshot contains
		// the picture.
		loaded(list.getChildAt(2).findViewById(R.id.sale_row_image), "sale_bitmap");
		TestSupport.screenshot(main, "offers_list");

		// scrolling to the end loads the next ten
		list.setSelection(9);
		// Selecting the last of the ten rows makes the list grow, here to 12 rows.
		waitFor(() -> list.getCount() == 12);
		assertEquals("Cafe Modra", row(list, 11).getCompany());

		((TextView) main.findViewById(R.id.search_input)).setText("bistro");
		main.findViewById(R.id.search_button).performClick();
		// The search replaces the rows, leaving the 4 offers of one company.
		waitFor(() -> list.getCount() == 4);
		for (int i = 0; i < 4; i++)
		{
			assertEquals("Bistro Zelena", row(list, i).getCompany());
		}
	}

	@Test
	public void offerIsReservedByTappingItsPhoto() throws Exception
	{
		TestSupport.Customer customer = customer(1);
		MainActivity main = openOffers(customer, 48.1439f, 17.1097f);
		// no reservation yet: the tab says so and opens the list of offers
		assertEquals(View.VISIBLE, main.findViewById(R.id.sales_none_account).getVisibility());
		openOffer(main, "hot chocolate");
		View page = main.findViewById(R.id.create_reservation_layout);
		assertEquals("Hot chocolate", text(page, R.id.create_reservation_name));
		assertEquals("Hot chocolate with cream.", text(page, R.id.create_reservation_text1));
		assertTrue(text(page, R.id.create_reservation_text2).startsWith(main.getString(R.string.platnost)));
		Field sold = SaleImage.class.getDeclaredField("state");
		sold.setAccessible(true);
		// SaleImage's private state text is matched as digits followed by "/60", for example
		// "0/60", because the first number is not fixed by the test.
		assertTrue(((String) sold.get(page.findViewById(R.id.create_reservation_image))).matches("\\d+/60"));
		loaded(page.findViewById(R.id.create_reservation_image), "branch_bitmap");
		TestSupport.screenshot(main, "offer");

		page.findViewById(R.id.create_reservation_image).performClick();
		assertEquals(main.getString(R.string.create_reservation_msg), dialogText());
		// The confirmation is kept so that nextDialog waits for a different, newer dialog.
		Dialog confirm = ShadowDialog.getLatestDialog();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("The offer is reserved. Show its QR code at the shop.", nextDialog(confirm));
		// name gives "" until a reservation page is shown, so this waits for the new reservation
		// to appear in the pager.
		waitFor(() -> name(main).equals("Hot chocolate"));
		assertEquals(1, reservations(customer).length());

		// an advert opens its address in the browser
		openOffer(main, "terrace");
		// This offer's image starts a browser view of its address instead of asking to reserve.
		main.findViewById(R.id.create_reservation_image).performClick();
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://modra.example/summer", browser.getDataString());
	}

	@Test
	public void offerOfAShopWithoutAccountOffersToAddOne() throws Exception
	{
		// A customer with no accounts, so reserving the Bistro Zelena lunch asks for an account
		// first.
		MainActivity main = openOffers(customer(), 48.1439f, 17.1097f);
		openOffer(main, "lunch");
		main.findViewById(R.id.create_reservation_image).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Offers of Bistro Zelena need an account there. Do you want to create one?", nextDialog(confirm));
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> main.findViewById(R.id.add_account_name) != null);
		// The name is looked up in the whole window, and only its start is compared.
		assertTrue(text(main.getWindow().getDecorView(), R.id.add_account_name).startsWith("Bistro Zelena"));
	}

	@Test
	public void reservedOfferRowOpensItsReservation() throws Exception
	{
		TestSupport.Customer customer = customer(1, 2);
		// Two reservations, so the pager has more than one page; "Smoothie" is the one shown
		// first.
		reserve(customer, 510);
		reserve(customer, 511);
		MainActivity main = openOffers(customer, 48.1439f, 17.1097f);
		assertEquals("Smoothie", text(page(main), R.id.sale_name));
		ListView list = panel(main);
		((TextView) main.findViewById(R.id.search_input)).setText("chocolate");
		main.findViewById(R.id.search_button).performClick();
		// Waits until the search gives one row and that row shows the reserved mark.
		waitFor(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.sale_row_state).getVisibility() == View.VISIBLE);
		// A reserved row leads to its reservation in the pager, not to the offer page.
		list.getChildAt(0).performClick();
		waitFor(() -> name(main).equals("Hot chocolate"));
	}

	@Test
	public void branchesOfAReservationAndOfAnOfferOpenTheMap() throws Exception
	{
		TestSupport.Customer customer = customer(1);
		reserve(customer, 510);
		MainActivity main = openOffers(customer, 48.1439f, 17.1097f);
		// the reservation turns to its QR code; tapping the code turns it back to "In branches"
		View page = reservationCode(main);
		// Tapping the QR code turns the card back, and the button then reads "In branches".
		page.findViewById(R.id.sale_qrimage).performClick();
		waitFor(() -> text(page, R.id.sale_button_text).equals(main.getString(R.string.accounts_in_branches)));
		page.findViewById(R.id.sale_button).performClick();
		View include = main.findViewById(R.id.sale_include);
		ListView branches = include.findViewById(R.id.account_list_branches);
		waitFor(() -> branches.getChildCount() == 2);
		assertEquals("Cafe Modra", text(include, R.id.account_branch_detail_name));
		assertEquals("Cafe Modra Centrum", text(branches.getChildAt(0), R.id.branch_row_name));
		assertEquals("811 06 Bratislava", text(branches.getChildAt(0), R.id.branch_row_address2));
		// The distance is measured from the stored Bratislava location set by openOffers.
		assertEquals("543 m", text(branches.getChildAt(0), R.id.branch_row_distance));
		branches.getChildAt(0).performClick();
		// The map intent's geo URI joins street and city with "+".
		assertEquals("geo:0,0?q=Obchodna 12+Bratislava", shadowOf(main).getNextStartedActivity().getDataString());

		openOffer(main, "tea tasting");
		// The offer page has its own branches button and include, separate from the reservation's.
		main.findViewById(R.id.create_reservation_in_branches).performClick();
		View offerInclude = main.findViewById(R.id.create_reservation_include);
		ListView offerBranches = offerInclude.findViewById(R.id.account_list_branches);
		waitFor(() -> offerBranches.getChildCount() == 1);
		assertEquals("Kniha a Caj Kosice", text(offerBranches.getChildAt(0), R.id.branch_row_name));
		offerBranches.getChildAt(0).performClick();
		assertEquals("geo:0,0?q=Hlavna 40+Kosice", shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void offerIsSharedWithItsText() throws Exception
	{
		MainActivity main = openOffers(customer(), 48.1439f, 17.1097f);
		openOffer(main, "espresso");
		main.findViewById(R.id.create_reservation_share).performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The share goes through a chooser, whose EXTRA_INTENT holds the ACTION_SEND with subject
		// and text.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Espresso for 1 credit", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Espresso for 1 credit at Cafe Modra", send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
