/*
 * Tests the automat tab of MainActivity, where a machine code is typed or scanned and leads to a
 * pay page. Before each test setUp gives Robolectric's MediaPlayer a media description and grants
 * camera permission. openAutomat logs in and waits for the code input, keeping the activity in a
 * field the helpers read. Codes arrive as text plus OK, through the keyboard's search action, or
 * as a camera frame via TestSupport. Balances asserted after payments follow from the credits
 * passed to customer.
 */
package com.ralrorel.scandeal.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ralrorel.scandeal.R;
import com.ralrorel.scandeal.TestSupport;
import com.ralrorel.scandeal.customer.activities.MainActivity;
import com.ralrorel.scandeal.helpers.AppPreferences;
import com.ralrorel.scandeal.helpers.LevelPage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;

/** The automat tab: a machine's code typed or scanned, its pay page, an operation's QR code, an item paid, no account. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutomatPageTest
{
	/**
	 * Set by openAutomat; every helper that reads views needs it set first.
	 */
	private MainActivity main;

	@Before
	public void setUp()
	{
		// the payment result plays a sound
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
	}

	/** A new customer; with credits, an account at Cafe Modra (the machines AUT-1001 and AUT-1002) holding them. */
	private static TestSupport.Customer customer(int credits) throws Exception
	{
		TestSupport.Customer customer = TestSupport.registerCustomer();
		// With zero or fewer credits no account is created at all, which the no-account test
		// relies on.
		if (credits > 0)
		{
			TestSupport.post("createCompanyAccount", customer.token, "company_id", "1");
			TestSupport.post("addCredits", customer.token, "pid", "1", "credits", String.valueOf(credits));
		}
		return customer;
	}

	/** Logs in from the launcher and taps the automat tab. */
	private void openAutomat(TestSupport.Customer customer)
	{
		AppPreferences.getInstance().setBoolean("second_run", true);
		main = (MainActivity) TestSupport.logIn(customer.email, customer.password);
		main.findViewById(R.id.main_btn_automat).performClick();
		// findViewById returns null until the tab's views are in the window, so the wait is on a
		// non-null view.
		TestSupport.idleUntil(() -> main.findViewById(R.id.automat_input_code) != null);
	}

	private EditText input()
	{
		return main.findViewById(R.id.automat_input_code);
	}

	/** Types the code and taps OK. */
	private void enter(String code)
	{
		input().setText(code);
		main.findViewById(R.id.automat_btn_ok).performClick();
	}

	/** Waits for the pay page and gives the machine's name on it. */
	private String payPage()
	{
		// Both checks are needed, because the view can exist before its name is filled in.
		TestSupport.idleUntil(() -> main.findViewById(R.id.automat_name) != null && text(R.id.automat_name).length() > 0);
		return text(R.id.automat_name);
	}

	private String text(int id)
	{
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private static double credits(TestSupport.Customer customer) throws Exception
	{
		// Reads only the first company, which is the one account customer creates.
		return TestSupport.post("newAcclist", customer.token).getJSONObject("data").getJSONArray("companies").getJSONObject(0).getDouble("credits");
	}

	@Test
	public void typedCodeIsSentWithTheKeyboardsSearchKey() throws Exception
	{
		openAutomat(customer(10));
		input().setText("AUT-1002");
		input().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("Juice machine", payPage());
		// Ten credits are shown with two decimals.
		assertEquals("10.00", text(R.id.automat_credits));
	}

	@Test
	public void emptyCodeShowsAnErrorAndAWebAddressOpensTheBrowser() throws Exception
	{
		openAutomat(customer(0));
		TestSupport.screenshot(main, "automat");
		enter("");
		// valueOf turns the CharSequence error into a string, or into "null" when none is set,
		// which then fails the comparison.
		assertEquals(main.getString(R.string.automat_error), String.valueOf(input().getError()));
		// a code sent would be answered with an error dialog
		long end = System.currentTimeMillis() + 500;
		// Idles for half a second of wall time, giving any request sent time to produce a dialog.
		TestSupport.idleUntil(() -> System.currentTimeMillis() > end);
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(View.VISIBLE, main.findViewById(R.id.automat_layout).getVisibility());

		// A code shaped as a web address is opened as a view intent instead of being looked up as
		// a machine.
		enter("https://modra.example/automat");
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://modra.example/automat", browser.getDataString());
	}

	@Test
	public void scannedCodeIsSentAndTheFlashTogglesTheTorch() throws Exception
	{
		openAutomat(customer(10));
		main.findViewById(R.id.automat_btn_record).performClick();
		TestSupport.idleUntil(() -> true);
		assertEquals(View.VISIBLE, main.findViewById(R.id.automat_include).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.automat_layout).getVisibility());
		Camera camera = TestSupport.camera(main);
		ImageView flash = main.findViewById(R.id.camera_flash_button);
		flash.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		// The icon is compared by constant state, which drawables loaded from the same resource
		// share.
		assertEquals(main.getDrawable(R.drawable.flash_active).getConstantState(), flash.getDrawable().getConstantState());
		flash.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());

		TestSupport.showToCamera(main, "AUT-1001");
		assertEquals("Coffee machine", payPage());
		// The camera must be released once the code has been read.
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void backClosesTheScannerOpenedTheFirstTime() throws Exception
	{
		openAutomat(customer(0));
		main.findViewById(R.id.automat_btn_record).performClick();
		TestSupport.idleUntil(() -> true);
		Camera camera = TestSupport.camera(main);
		// Back is sent only as a key down, with no key up.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The level stays on the automat page, so back closed the scanner and did not leave the
		// tab.
		assertEquals(LevelPage.Automat, MainActivity.level_page);
		assertEquals(View.GONE, main.findViewById(R.id.automat_include).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.automat_layout).getVisibility());
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	@Config(qualifiers = "h640dp")
	public void operationCodeIsPaidByTheShopsCashier() throws Exception
	{
		TestSupport.Customer customer = customer(10);
		openAutomat(customer);
		enter("AUT-1001");
		assertEquals("Coffee machine", payPage());
		assertEquals("10.00", text(R.id.automat_credits));
		View logo = main.findViewById(R.id.automat_logo);
		TestSupport.idleUntil(() -> {
			// Reads the logo's company_bitmap field by reflection until the image has loaded; a
			// missing field fails the test through the AssertionError.
			try { Field bitmap = logo.getClass().getDeclaredField("company_bitmap"); bitmap.setAccessible(true); return bitmap.get(logo) != null; }
			catch (Exception e) { throw new AssertionError(e); }
		});
		Spinner operations = main.findViewById(R.id.automat_operations);
		// Three spinner entries; position 1 is picked below.
		assertEquals(3, operations.getCount());
		operations.setSelection(1);
		TestSupport.idleUntil(() -> true);
		assertEquals("Cappuccino (1.80)", ((TextView) operations.getSelectedView()).getText().toString());
		TestSupport.screenshot(main, "automat_pay");

		main.findViewById(R.id.automat_generate).performClick();
		String code = TestSupport.qrPageCode(main);

		String cashier = TestSupport.token("pokladna@modra.example", "pokladna1");
		TestSupport.post("verifyQr", cashier, "qr", code);
		assertEquals("ok", TestSupport.post("payWithQr", cashier, "qr", code).getString("status"));
		// Waits for the payment-done layout to show after the cashier's booking.
		TestSupport.pollUntil(() -> main.findViewById(R.id.qr_code_layout_payment_done).getVisibility() == View.VISIBLE);
		assertEquals("1.80", text(R.id.qr_code_label_cost));
		// 10.00 minus 1.80 leaves 8.20, matching the server's 8.2.
		assertEquals("8.20", text(R.id.qr_code_label_credits_remaining));
		assertEquals(8.2, credits(customer), 0.001);
	}

	@Test
	public void itemIsPaidAtOnce() throws Exception
	{
		TestSupport.Customer customer = customer(10);
		openAutomat(customer);
		enter("AUT-1002");
		assertEquals("Juice machine", payPage());
		assertEquals("2.20", text(R.id.item_credit));
		assertEquals(View.GONE, main.findViewById(R.id.automat_operations).getVisibility());
		// For a single item the button shows the cerpat string and the operation spinner is gone.
		assertEquals(main.getString(R.string.cerpat), text(R.id.automat_generate));

		// No cashier takes part here: the click alone leads to the payment-done layout.
		main.findViewById(R.id.automat_generate).performClick();
		TestSupport.idleUntil(() -> main.findViewById(R.id.qr_code_layout_payment_done) != null
				&& main.findViewById(R.id.qr_code_layout_payment_done).getVisibility() == View.VISIBLE);
		assertEquals("2.20", text(R.id.qr_code_label_cost));
		// 10.00 minus 2.20 leaves 7.80.
		assertEquals("7.80", text(R.id.qr_code_label_credits_remaining));
		assertEquals("Juice machine", text(R.id.qr_code_label_payment_done));
		assertEquals(7.8, credits(customer), 0.001);
	}

	@Test
	public void machineOfAShopWithoutAccountOffersToCreateOne() throws Exception
	{
		// With no credits the customer has no account at all, so the machine's shop offers to
		// create one.
		openAutomat(customer(0));
		enter("AUT-2001");
		TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("Bistro Zelena"));
		// Declining keeps the automat page, with its input still present.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestSupport.idleUntil(() -> true);
		assertEquals(LevelPage.Automat, MainActivity.level_page);
		assertNotNull(main.findViewById(R.id.automat_input_code));

		enter("AUT-2001");
		// Waits for a new dialog, not the declined one, before accepting it.
		TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != dialog);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idleUntil(() -> main.findViewById(R.id.add_account_name) != null);
		assertEquals("Bistro Zelena", text(R.id.add_account_name));
		assertEquals(LevelPage.AddAccount, MainActivity.level_page);
	}
}
