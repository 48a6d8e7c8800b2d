package com.ralrorel.scandeal.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralrorel.scandeal.TestSupport;
import com.ralrorel.scandeal.helpers.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** GPS regions: fetched around a fix for a signed-in customer, each one entered reported to the server. */
@RunWith(RobolectricTestRunner.class)
public class PushForPositionTest
{
	@Test
	public void regionsAroundAnAccurateFixAreFetchedAndEachEntryReportedOnce() throws Exception
	{
		TestSupport.Customer customer = TestSupport.registerCustomer();
		String device = "device-" + customer.phone;
		Device.freshInstall(device);
		TestSupport.logIn(customer.email, customer.password);
		Device.runStarted(LocationManagerService.class);
		AppPreferences preferences = AppPreferences.getInstance();

		// a fix less accurate than 200 m fetches nothing
		Device.fix(48.1439, 17.1097, 500);
		assertEquals("", preferences.getString("regions"));
		assertEquals(0, preferences.getFloat("GetRegions_time"), 0);

		// the first accurate fix after install fetches the regions within 20 km and reports the one it is in
		Device.locationSettingsChanged();
		Device.fix(48.1439, 17.1097, 20);
		TestSupport.idleUntil(() -> Device.reports(customer.phone).contains("region-old-town"));
		assertTrue(preferences.getString("regions").contains("region-nivy"));
		assertFalse(preferences.getString("regions").contains("region-kosice"));

		// a restarted service's first fix, within two minutes in the same region, is not reported again; another region is
		Device.locationSettingsChanged();
		Device.fix(48.1440, 17.1098, 20);
		Device.locationSettingsChanged();
		Device.fix(48.1460, 17.1260, 20);
		TestSupport.idleUntil(() -> Device.reports(customer.phone).contains("region-nivy"));
		assertEquals("gps region-old-town " + device + "\ngps region-nivy " + device + "\n", Device.reports(customer.phone));
	}
}
