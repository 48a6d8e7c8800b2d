/*
 * Drives the location flow from end to end. A fresh device with a logged-in customer and Bluetooth
 * on starts LocationManagerService, then one location fix is fed in. The test waits until the
 * stored preferences hold the beacon and region lists. It then starts BeaconsMonitoringService and
 * compares the regions the beacon manager monitors. Finally it reports one beacon and checks the
 * line the server records under the customer's phone.
 */
package com.ralrorel.scandeal.bcon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.ralrorel.scandeal.TestSupport;
import com.ralrorel.scandeal.helpers.AppPreferences;
import com.ralrorel.scandeal.location.Device;
import com.ralrorel.scandeal.location.LocationManagerService;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** With Bluetooth on, a fix brings the beacons around it; a beacon seen in range is reported to the server. */
@RunWith(RobolectricTestRunner.class)
public class BeaconTest
{
	/**
	 * Region id expected both in the stored beacon list and first among the monitored regions.
	 */
	private static final String CENTRUM = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";

	@Test
	public void aFixStartsMonitoringTheNearBeaconsAndABeaconInRangeIsReported() throws Exception
	{
		TestSupport.Customer customer = TestSupport.registerCustomer();
		String device = "device-" + customer.phone;
		// The device id is built from the phone, so the server's report line can be matched
		// exactly at the end.
		Device.freshInstall(device);
		TestSupport.logIn(customer.email, customer.password);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Device.runStarted(LocationManagerService.class);

		Device.fix(48.1486, 17.1077, 20);
		// The first wait only needs a non-empty list; the contains check after it then pins down
		// that this id is in it.
		TestSupport.idleUntil(() -> !AppPreferences.getInstance().getString("bcons").isEmpty());
		assertTrue(AppPreferences.getInstance().getString("bcons").contains(CENTRUM));
		// the same fix also brings the GPS regions around it
		TestSupport.idleUntil(() -> AppPreferences.getInstance().getString("regions").contains("region-old-town"));
		Device.runStarted(BeaconsMonitoringService.class);
		BeaconManager beacons = BeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication());
		List<String> monitored = new ArrayList<>();
		for (Region region : beacons.getMonitoredRegions())
		{
			monitored.add(region.getUniqueId());
		}
		// List.equals compares position by position, so the monitored regions must come back in
		// exactly this order and number.
		assertEquals(List.of(CENTRUM, "e2c56db5-dffb-48d2-b060-d0f5a71096e0"), monitored);

		// Only the id and the device appear in the expected report; the two trailing numbers are
		// passed as given.
		beacons.reportBeacon(CENTRUM, 1, 1);
		TestSupport.idleUntil(() -> !Device.reports(customer.phone).isEmpty());
		// The report is one line of type, beacon id and device id ended by a newline, so a second
		// report for the same phone would fail this equality.
		assertEquals("beacon " + CENTRUM + " " + device + "\n", Device.reports(customer.phone));
	}
}
