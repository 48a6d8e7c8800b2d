package com.ralrorel.scandeal.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrorel.scandeal.R;
import com.ralrorel.scandeal.TestSupport;
import com.ralrorel.scandeal.helpers.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/** The location service: started at launch and again when the location settings change, it keeps each fix for the lists. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocationTest
{
	@Test
	public void aFixAfterLocationIsTurnedOnIsStoredAndSortsTheShopList() throws Exception
	{
		TestSupport.Customer customer = TestSupport.registerCustomer();
		Device.freshInstall("device-" + customer.phone);
		// location is off when the app starts the service at launch: it has no provider to listen to
		LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		shadowOf(manager).setLocationEnabled(false);
		Device.runStarted(LocationManagerService.class);
		Device.fix(48.1486, 17.1077, 20);
		AppPreferences preferences = AppPreferences.getInstance();
		assertEquals(0, preferences.getFloat("latitude"), 0);

		// the user turns it on; the platform's broadcast makes LocationStateReceiver restart the service
		shadowOf(manager).setLocationEnabled(true);
		Device.locationSettingsChanged();
		Device.fix(48.7206, 21.2578, 20);
		assertEquals(48.7206f, preferences.getFloat("latitude"), 0);
		assertEquals(21.2578f, preferences.getFloat("longitude"), 0);
		assertEquals(System.currentTimeMillis(), preferences.getFloat("lastLocationTime"), 200000); // a float keeps it to about two minutes

		// a customer without accounts gets the shops list on the accounts tab, nearest to the last fix first
		Activity main = TestSupport.logIn(customer.email, customer.password);
		main.findViewById(R.id.main_btn_accounts).performClick();
		for (int i = 0; i < 40; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
		ListView list = main.findViewById(R.id.search_list);
		assertTrue(list.getChildCount() > 0);
		assertEquals("Kniha a Caj Kosice", ((TextView) list.getChildAt(0).findViewById(R.id.add_account_row_name)).getText().toString());
		assertEquals("0 m", ((TextView) list.getChildAt(0).findViewById(R.id.add_account_row_distance)).getText().toString());
	}

	@Test
	public void aServiceTheSystemHasDestroyedTakesNoMoreFixes()
	{
		Device.freshInstall("device-destroyed");
		Robolectric.buildService(LocationManagerService.class).create().destroy();
		Device.fix(48.7206, 21.2578, 20);
		assertEquals(0, AppPreferences.getInstance().getFloat("latitude"), 0);
	}
}
