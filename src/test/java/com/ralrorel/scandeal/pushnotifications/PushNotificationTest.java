/*
 * Each test turns a JSON payload into a RemoteMessage, runs the messaging service on it off the
 * main thread, takes the one notification it posts and fires that notification's content intent to
 * see which screen starts. deliver, tap and open are chained in that order. deliver clears the
 * notification manager after reading, so the next delivery is again counted from zero. open builds
 * MainActivity from the started intent and settles it. A static flag guards the JVM-wide content
 * handler that makes image downloads arrive as streams.
 */
package com.ralrorel.scandeal.pushnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static com.ralrorel.scandeal.TestSupport.settle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.ralrorel.scandeal.R;
import com.ralrorel.scandeal.TestSupport;
import com.ralrorel.scandeal.activities.SplashActivity;
import com.ralrorel.scandeal.customer.activities.MainActivity;
import com.ralrorel.scandeal.helpers.LevelPage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

/** A push as the platform delivers it: the notification it posts, and the page its tap opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushNotificationTest
{
	/**
	 * URLConnection.setContentHandlerFactory may be set only once per JVM and throws an Error on a
	 * second call, so this static flag, which outlives a single test, keeps later tests from
	 * installing it again.
	 */
	private static boolean androidContent;

	@Before
	public void imagesComeAsStreams()
	{
		// Android's URLConnection.getContent hands an image over as its stream; the JVM would decode it.
		if (!androidContent)
		{
			androidContent = true;
			// For any non-image MIME type the factory returns null, which leaves the default
			// handler lookup in place; only image types get the handler below.
			URLConnection.setContentHandlerFactory(type -> !type.startsWith("image/") ? null : new ContentHandler()
			{
				@Override
				public Object getContent(URLConnection connection) throws IOException
				{
					// Returning the raw stream means getContent on an image URL yields an
					// InputStream rather than a decoded object.
					return connection.getInputStream();
				}
			});
		}
		// Clears notifications left by an earlier test, so the wait in deliver for exactly one
		// notification counts only what this test posts.
		RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).cancelAll();
	}

	/** Hands the service the message on a worker thread without a Looper, as the platform does; returns what it posts. */
	private static Notification deliver(JSONObject push) throws Exception
	{
		// setupService creates the service and runs its onCreate before the message is handed
		// over.
		MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
		// The whole payload travels as one JSON string under the data key "data".
		RemoteMessage message = new RemoteMessage.Builder("x@fcm.googleapis.com").addData("data", push.toString()).build();
		Thread worker = new Thread(() -> service.onMessageReceived(message));
		worker.start();
		// join only waits for onMessageReceived to return; the wait below keeps idling until the
		// manager holds exactly one notification, so a post that still needs the main looper is
		// caught too.
		worker.join();
		NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		TestSupport.idleUntil(() -> shadowOf(manager).size() == 1);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		// Cancelling after reading keeps the size() == 1 condition valid when a test calls deliver
		// several times.
		manager.cancelAll();
		return notification;
	}

	/** Taps the notification; returns the screen the tap starts. */
	private static Intent tap(Notification notification) throws Exception
	{
		// send fires the PendingIntent; idling the main looper lets the resulting start be
		// recorded before getNextStartedActivity takes it off the application's queue.
		notification.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(started);
		return started;
	}

	private static JSONObject push(int action, int largeIcon, String title, String text) throws Exception
	{
		// The small icon id is always 1; largeIcon is 0 only in the complaint test, which also
		// passes url_large_icon, and 1 in the others.
		return new JSONObject().put("id_action", action).put("id_large_icon", largeIcon).put("id_small_icon", 1).put("title", title).put("text", text);
	}

	@Test
	public void complaintPushWithDownloadedIconOpensTheComplaintsAfterSignIn() throws Exception
	{
		TestSupport.Customer customer = TestSupport.registerCustomer();
		// Opens an account at company 1, so the complaint push's id_account 1 names an account
		// this customer holds.
		TestSupport.post("createCompanyAccount", customer.token, "company_id", "1");
		// The value is a static of the receiver, and the tap's target depends on it: with it, the
		// tap is expected to start SplashActivity instead of MainActivity.
		PushBroadcastReceiver.activity = "none"; // the app is not running
		// Resolving an absolute path against the API base keeps its scheme, host and port but
		// replaces its path, so the icon comes from the same test server.
		String icon = URI.create(TestSupport.API).resolve("/img/logo-push.png").toString();

		// With state 2 the text gets the "In progress: " prefix, and the title gets "Complaint: "
		// before the push title.
		Notification notification = deliver(push(1, 0, "Cafe Modra", "We are repairing the grinder.").put("state", 2)
				.put("url_large_icon", icon).put("data", new JSONObject().put("id_account", 1)));
		assertEquals("Complaint: Cafe Modra", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("In progress: We are repairing the grinder.", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Your complaint has changed", notification.tickerText.toString());
		Bitmap served = BitmapFactory.decodeStream(new URL(icon).openStream());
		// The two images are sampled at different coordinates because the posted icon is expected
		// at a different scale from the served file; a matching colour shows the icon came from
		// the downloaded bytes.
		assertEquals(served.getPixel(4, 4), notification.getLargeIcon().getBitmap().getPixel(2, 2));

		Intent launcher = tap(notification);
		assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
		// Building SplashActivity with the tapped intent keeps whatever extras the push put on it
		// through the login that follows.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
		splash.findViewById(R.id.log_button_login).performClick();
		Activity login = TestSupport.next(splash);
		((EditText) login.findViewById(R.id.log_input_phone_email)).setText(customer.email);
		((EditText) login.findViewById(R.id.log_input_password)).setText(customer.password);
		login.findViewById(R.id.log_button_login).performClick();
		MainActivity main = (MainActivity) TestSupport.next(login);
		// settle lets queued work finish before the page level and the complaints box are read.
		settle();
		// level_page is a static of MainActivity, so it reads the page last chosen in this JVM.
		assertEquals(LevelPage.Accounts_sub_page, MainActivity.level_page);
		assertEquals(View.VISIBLE, main.findViewById(R.id.complaints_box).getVisibility());
		TestSupport.screenshot(main, "push_complaints");
	}

	@Test
	public void pushTappedWhileSignedInOpensWhatItNames() throws Exception
	{
		TestSupport.Customer customer = TestSupport.registerCustomer();
		TestSupport.logIn(customer.email, customer.password);
		// A real sale and branch from the server go into the pushes, so the pages the taps open
		// can be checked against their names.
		JSONObject sale = TestSupport.post("getListOfSales", customer.token, "lat", "48.1439", "lon", "17.1097", "offset", "0")
				.getJSONObject("data").getJSONArray("sales").getJSONObject(0);
		JSONObject branch = TestSupport.post("getListOfBranchesWithoutAccount", customer.token, "lat", "48.1439", "lon", "17.1097", "offset", "0")
				.getJSONObject("data").getJSONArray("branches").getJSONObject(0);

		// 0 with a link: the browser; 0 without one: the message
		Notification notification = deliver(push(0, 1, "News", "Our summer menu").put("data", new JSONObject().put("link", "https://modra.example/menu")));
		// Action 0 has its own ticker text, distinct from the complaint's and the reservation's.
		assertEquals("New message from Scandeal", notification.tickerText.toString());
		MainActivity main = open(tap(notification));
		// MainActivity may start other screens first; the loop drains the queue until it reaches
		// the ACTION_VIEW intent for the link.
		Intent browser;
		do
		{
			browser = shadowOf(main).getNextStartedActivity();
		}
		while (!Intent.ACTION_VIEW.equals(browser.getAction()));
		assertEquals(Uri.parse("https://modra.example/menu"), browser.getData());
		// The same action without a link opens MainActivity to a dialog holding the push text
		// instead of a browser.
		open(tap(deliver(push(0, 1, "News", "Our summer menu").put("data", new JSONObject()))));
		assertEquals("Our summer menu", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

		// 2: the offer's reservation page
		notification = deliver(push(2, 1, "Reservation", "Your offer is ready").put("data", new JSONObject().put("sale", sale)));
		assertEquals("News about your reservation", notification.tickerText.toString());
		main = open(tap(notification));
		assertEquals(sale.getString("name"), ((TextView) main.findViewById(R.id.create_reservation_name)).getText().toString());

		// 3: the add-account page of the new branch
		main = open(tap(deliver(push(3, 1, "New shop", "Opened near you").put("data", branch))));
		// Action 3 leads to the AddAccount level, filled from the branch object the payload
		// carried.
		assertEquals(LevelPage.AddAccount, MainActivity.level_page);
		assertEquals(branch.getString("company_name"), ((TextView) main.findViewById(R.id.add_account_name)).getText().toString());

		// an unknown action: the plain screen
		main = open(tap(deliver(push(7, 1, "Hello", "Something new"))));
		// Action 7 matches none of the actions above and falls back to the Home level with its
		// circle shown.
		assertEquals(LevelPage.Home, MainActivity.level_page);
		assertNotNull(main.findViewById(R.id.home_circle));
	}

	/** The tap opens MainActivity itself while it is in front. */
	private static MainActivity open(Intent started) throws Exception
	{
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		// visible() attaches the window, so the views the tests look up are laid out as on screen.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().visible().get();
		// settle lets the work MainActivity queues on start finish before the tests read its
		// views.
		settle();
		return main;
	}
}
