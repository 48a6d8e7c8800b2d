package com.ralrorel.scandeal.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.ralrorel.scandeal.R;
import com.ralrorel.scandeal.TestSupport;
import com.ralrorel.scandeal.customer.activities.MainActivity;
import com.ralrorel.scandeal.customer.activities.MultiPagerContainer;
import com.ralrorel.scandeal.customer.activities.SalesPageFragment;
import com.ralrorel.scandeal.customer.activities.WebViewActivity;
import com.ralrorel.scandeal.helpers.AppPreferences;
import com.ralrorel.scandeal.helpers.WebAppInterface;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** The offers tab: the customer's reservations, their QR codes and branches, and pages coming back from the web view. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SalePageTest
{
	/** A new customer with accounts at the given companies. */
	static TestSupport.Customer customer(int... companies) throws Exception
	{
		TestSupport.Customer customer = TestSupport.registerCustomer();
		for (int company : companies)
		{
			TestSupport.post("createCompanyAccount", customer.token, "company_id", String.valueOf(company));
		}
		return customer;
	}

	static int reserve(TestSupport.Customer customer, int sale) throws Exception
	{
		TestSupport.post("createReservation", customer.token, "id_sale", String.valueOf(sale));
		return reservations(customer).getJSONObject(0).getInt("id");
	}

	static JSONArray reservations(TestSupport.Customer customer) throws Exception
	{
		return TestSupport.post("getListOfReservation", customer.token).getJSONObject("data").getJSONArray("saleReservations");
	}

	/** Logs in from the launcher with the stored location given and opens the offers tab (a reservation or "none"). */
	static MainActivity openOffers(TestSupport.Customer customer, float latitude, float longitude) throws Exception
	{
		AppPreferences.getInstance().setFloat("latitude", latitude);
		AppPreferences.getInstance().setFloat("longitude", longitude);
		AppPreferences.getInstance().setFloat("lastLocationTime", System.currentTimeMillis());
		AppPreferences.getInstance().setBoolean("second_run", true);
		TestSupport.closeSearchPanel();
		MainActivity main = (MainActivity) TestSupport.logIn(customer.email, customer.password);
		main.findViewById(R.id.main_btn_akcie).performClick();
		waitFor(() -> shown(main) != null || main.findViewById(R.id.sales_none_account) != null
				&& main.findViewById(R.id.sales_none_account).getVisibility() == View.VISIBLE);
		return main;
	}

	@After
	public void after() throws Exception
	{
		TestSupport.closeSearchPanel();
	}

	/** Runs the main looper (animations, the QR code's polling) in 50 ms steps until the condition holds. */
	static void waitFor(BooleanSupplier condition) throws Exception
	{
		for (int i = 0; !condition.getAsBoolean(); i++)
		{
			assertTrue("timed out waiting", i < 400);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(5);
		}
	}

	static void settle() throws Exception
	{
		int[] steps = {0};
		waitFor(() -> ++steps[0] > 30);
	}

	/** Opens the search panel by tapping the header's middle, unless it is open; gives its list. */
	static ListView panel(MainActivity main) throws Exception
	{
		View header = main.findViewById(R.id.main_header);
		if (main.findViewById(R.id.search_layout).getVisibility() != View.VISIBLE)
		{
			long now = SystemClock.uptimeMillis();
			header.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, header.getWidth() / 2f, header.getHeight() / 2f + 5, 0));
		}
		ListView list = main.findViewById(R.id.search_list);
		waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0);
		return list;
	}

	/** Searches in the panel and taps the one offer found. */
	static void openOffer(MainActivity main, String search) throws Exception
	{
		ListView list = panel(main);
		((TextView) main.findViewById(R.id.search_input)).setText(search);
		main.findViewById(R.id.search_button).performClick();
		waitFor(() -> list.getChildCount() == 1 && text(list.getChildAt(0), R.id.sale_row_name).toLowerCase().contains(search));
		list.getChildAt(0).performClick();
		waitFor(() -> main.findViewById(R.id.create_reservation_name) != null && main.findViewById(R.id.search_layout).getVisibility() != View.VISIBLE);
	}

	/** Waits until the picture view has its downloaded bitmap (in the named field), for screenshots. */
	static void loaded(View view, String field) throws Exception
	{
		Field bitmap = view.getClass().getDeclaredField(field);
		bitmap.setAccessible(true);
		waitFor(() -> {
			try
			{
				return bitmap.get(view) != null;
			}
			catch (IllegalAccessException e)
			{
				throw new AssertionError(e);
			}
		});
	}

	static String text(View root, int id)
	{
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String dialogText()
	{
		return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message);
	}

	static void answer(int button)
	{
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
	}

	/** Waits for the next dialog and gives its message. */
	static String nextDialog(Dialog before) throws Exception
	{
		waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
		return dialogText();
	}

	/** The reservation page the pager shows, or null. */
	static View shown(MainActivity main)
	{
		View container = main.findViewById(R.id.sales_pager);
		ViewPager pager = container == null ? null : ((MultiPagerContainer) container).getViewPager();
		for (int i = 0; pager != null && i < pager.getChildCount(); i++)
		{
			if (pager.getChildAt(i).getLeft() == pager.getScrollX())
			{
				return pager.getChildAt(i);
			}
		}
		return null;
	}

	static View page(MainActivity main) throws Exception
	{
		waitFor(() -> shown(main) != null);
		return shown(main);
	}

	/** The name on the reservation page shown, or "" while none is. */
	static String name(MainActivity main)
	{
		return shown(main) == null ? "" : text(shown(main), R.id.sale_name);
	}

	/** The reservation page shown, once it has turned to its QR code by itself. */
	static View reservationCode(MainActivity main) throws Exception
	{
		View page = page(main);
		waitFor(() -> page.findViewById(R.id.sale_qrimage).getVisibility() == View.VISIBLE);
		settle();
		return page;
	}

	/** Reads the code from the QR image as the cashier's camera does. */
	static String scan(View page) throws Exception
	{
		return TestSupport.readQr(page.findViewById(R.id.sale_qrimage));
	}

	@Test
	public void reservationShowsItsQrCodeUntilTheCashierRedeemsIt() throws Exception
	{
		TestSupport.Customer customer = customer(1);
		reserve(customer, 510);
		MainActivity main = openOffers(customer, 48.1439f, 17.1097f);
		// the shown reservation turns to its QR code by itself and starts asking whether it was used
		View page = reservationCode(main);
		assertEquals("Hot chocolate", text(page, R.id.sale_name));
		assertEquals("Hot chocolate with cream.", text(page, R.id.sale_date));
		assertEquals(main.getString(R.string.cancel_reservation), text(page, R.id.sale_button_text));
		TestSupport.screenshot(main, "reservation_qr");

		String cashier = TestSupport.token("pokladna@modra.example", "pokladna1");
		JSONObject redeemed = TestSupport.post("verifySaleQr", cashier, "qr", scan(page));
		assertEquals(redeemed.toString(), "ok", redeemed.getString("status"));
		assertEquals("Your reservation of Hot chocolate was redeemed. Enjoy!", nextDialog(ShadowDialog.getLatestDialog()));
		// the tab is shown again with the reservation redeemed (it no longer turns to its code)
		waitFor(() -> main.findViewById(R.id.sales_pager) != page.getParent().getParent());
		settle();
		assertEquals(View.GONE, page(main).findViewById(R.id.sale_qrimage).getVisibility());
		assertEquals(1, reservations(customer).getJSONObject(0).getInt("state"));
	}

	@Test
	public void aCardTurnedBackStopsPollingWhileAnotherPolls() throws Exception
	{
		TestSupport.Customer customer = customer(1);
		reserve(customer, 510);
		View page = reservationCode(openOffers(customer, 48.1439f, 17.1097f));
		int sent = polls();
		TestSupport.pollUntil(() -> polls() > sent);
		// its poll is on the way when the card is turned back, and another card starts polling
		page.findViewById(R.id.sale_qrimage).performClick();
		SalesPageFragment.codePaid = false;
		long end = System.currentTimeMillis() + 1000;
		TestSupport.idleUntil(() -> System.currentTimeMillis() > end);
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		SalesPageFragment.codePaid = true;
		assertEquals(sent + 1, polls());
	}

	private static int polls()
	{
		return ReflectionHelpers.getStaticField(SalesPageFragment.class, "count");
	}

	@Test
	public void reservationIsCancelledAfterConfirming() throws Exception
	{
		TestSupport.Customer customer = customer(1);
		reserve(customer, 510);
		MainActivity main = openOffers(customer, 48.1439f, 17.1097f);
		View page = reservationCode(main);
		page.findViewById(R.id.sale_button).performClick();
		assertEquals(main.getString(R.string.cancel_reservation_msg), dialogText());
		Dialog confirm = ShadowDialog.getLatestDialog();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("The reservation of Hot chocolate was cancelled.", nextDialog(confirm));
		assertEquals(0, reservations(customer).length());
		// with no reservation left the tab says so and opens the list of offers
		waitFor(() -> main.findViewById(R.id.sales_none_account) != null
				&& main.findViewById(R.id.sales_none_account).getVisibility() == View.VISIBLE);
		waitFor(() -> ((ListView) main.findViewById(R.id.search_list)).getCount() > 0);
	}

	@Test
	public void webPageResultsOpenTheirPages() throws Exception
	{
		TestSupport.Customer customer = customer(1, 2);
		int older = reserve(customer, 510);
		reserve(customer, 511);
		MainActivity main = openOffers(customer, 48.1439f, 17.1097f);
		assertEquals("Smoothie", text(page(main), R.id.sale_name));
		// reserving the cooking class opens its page in the web view
		openOffer(main, "cooking");
		main.findViewById(R.id.create_reservation_image).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivityForResult()) != null && started[0].intent.getComponent() != null
				&& started[0].intent.getComponent().getClassName().equals(WebViewActivity.class.getName()));

		// its script: a message after closing, then GoToReservation opens that reservation
		Dialog before = ShadowDialog.getLatestDialog();
		web(main, started[0], "https://zelena.example/class", bridge -> {
			bridge.MessageAfterClose("Thank you", "See you on Saturday.");
			bridge.GoToReservation(older);
		});
		assertEquals("See you on Saturday.", nextDialog(before));
		waitFor(() -> name(main).equals("Hot chocolate"));

		// the same page opened again, other commands
		JSONObject sale = TestSupport.post("getListOfSales", customer.token, "search", "tea tasting").getJSONObject("data").getJSONArray("sales").getJSONObject(0);
		web(main, started[0], null, bridge -> bridge.ShowSale(sale.toString()));
		waitFor(() -> main.findViewById(R.id.create_reservation_name) != null);
		assertEquals("Tea tasting", text(main.getWindow().getDecorView(), R.id.create_reservation_name));
		web(main, started[0], null, WebAppInterface::GoToHome);
		waitFor(() -> main.findViewById(R.id.home_circle) != null);
		String paid = "{price: '1.50', acc_remaining: '8.50', paid_text: 'Credits paid', remaining_text: 'Credits remaining',"
				+ " title_text: 'Cooking class', qr_usage: 'payment', show_tringelt: false}";
		web(main, started[0], null, bridge -> bridge.GoToTransactionResult(paid));
		waitFor(() -> main.findViewById(R.id.qr_code_label_payment_done) != null);
		assertEquals("Cooking class", text(main.getWindow().getDecorView(), R.id.qr_code_label_payment_done));
		assertEquals("1.50", text(main.getWindow().getDecorView(), R.id.qr_code_label_cost));
		web(main, started[0], null, WebAppInterface::GoToReservations);
		waitFor(() -> name(main).equals("Cooking class"));
	}

	/** The web view started for the result shows its page; the page's script calls the bridge and the result goes back to MainActivity. */
	private static void web(MainActivity main, ShadowActivity.IntentForResult started, String url, Consumer<WebAppInterface> script) throws Exception
	{
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, new Intent(started.intent)).setup().get();
		WebView view = web.findViewById(R.id.webview);
		if (url != null)
		{
			assertTrue(shadowOf(view).getLastLoadedUrl(), shadowOf(view).getLastLoadedUrl().startsWith(url));
		}
		script.accept((WebAppInterface) shadowOf(view).getJavascriptInterface("Android"));
		assertTrue(web.isFinishing());
		shadowOf(main).callOnActivityResult(started.requestCode, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
		settle();
	}
}
