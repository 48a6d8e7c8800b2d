/*
 * Fetches the list of beacon UUIDs to watch for the device's area from the backend, caches it in
 * AppPreferences under "bcons", and reports discovered beacons back to the server. GetRegions
 * compares the current position from LocationManagerService with the position saved at the last
 * fetch, asks the server for a new list only when the data is stale, and then starts or restarts
 * BeaconsMonitoringService. The service reads the cached list through getBeaconList and calls
 * BconDiscover whenever it enters one of those regions. The static lock serializes concurrent
 * GetRegions calls.
 */
package com.ralrorel.scandeal.bcon;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.ralrorel.scandeal.helpers.ApiResponseHandlerBase;
import com.ralrorel.scandeal.helpers.ApiRestClient;
import com.ralrorel.scandeal.helpers.AppPreferences;
import com.ralrorel.scandeal.helpers.RequestParams;
import com.ralrorel.scandeal.location.LocationManagerService;
import com.ralrorel.scandeal.pushnotifications.MyFirebaseMessagingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeaconHelper {

	/**
	 * Guards GetRegions so that two callers cannot both pass the staleness and throttle checks and
	 * read or write the shared preference keys at the same time.
	 */
	private static final Object lock = new Object();

	/**
	 * Parses the cached "bcons" JSON array and returns the "uuid" of each element. A parse error
	 * stops the loop, so the caller gets only the UUIDs read before the bad entry, or an empty
	 * list when nothing could be parsed.
	 */
	public static List<String> getBeaconList() {
		List<String> result = new ArrayList<>();
		AppPreferences pref = AppPreferences.getInstance();
		JSONArray jsonArray = null;
		try {
			jsonArray = new JSONArray(pref.getString("bcons"));
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject obj = jsonArray.getJSONObject(i);
				result.add(obj.getString("uuid"));
			}
		} catch (JSONException e) {
		}

		return result;
	}


	public static void GetRegions(final Context context) {
		synchronized (lock) {
			final double latitude = LocationManagerService.getLatitude();
			final double longitude = LocationManagerService.getLongitude();

			Location saved = new Location("");
			AppPreferences pref = AppPreferences.getInstance();
			saved.setLatitude(pref.getFloat("b_regions_lat"));
			saved.setLongitude(pref.getFloat("b_regions_lon"));

			Location newLoc = new Location("");
			newLoc.setLatitude(latitude);
			newLoc.setLongitude(longitude);
			// Android's distanceTo gives metres, so the 10000 in the next check means 10 km from
			// the last fetch position.
			float distance = saved.distanceTo(newLoc);
			// Refetches when the device has moved more than 10 km, or when the last successful
			// fetch is more than 60*24*60*1000 = 86,400,000 ms (one day) old.
			if (distance > 10000 || System.currentTimeMillis() - pref.getLong("last_update_beacon_region") > 60F * 24F * 60F * 1000F) {
				long lastTime = pref.getLong("b_GetRegions_time");
				// The new time is stored before the check below, so every call that reaches this
				// point restarts the two-minute window, including a call that then returns early.
				pref.setLong("b_GetRegions_time", System.currentTimeMillis());
				// Returns when the previous call was under two minutes ago.
				if (System.currentTimeMillis() - lastTime < 60 * 2F * 1000F) {
					return;
				}

				RequestParams params = new RequestParams();
				// A zero latitude or longitude gets no request, and monitoring is stopped instead.
				if (latitude != 0 && longitude != 0) {
					params.put("latitude", latitude);
					params.put("longitude", longitude);
					ApiRestClient.post(context, "bconGetRegions",params, new ApiResponseHandlerBase(context) {
						@Override
						public void requestSuccess(JSONObject response) {
							Log.e("", response.toString());
							AppPreferences pref = AppPreferences.getInstance();
							try {
								// The time and position are saved before "bcons" is read, so if
								// the response has no "bcons" key they are still updated, but the
								// service is not started.
								pref.setLong("last_update_beacon_region", System.currentTimeMillis());
								pref.setFloat("b_regions_lon", (float) longitude);
								pref.setFloat("b_regions_lat", (float) latitude);
								pref.setString("bcons", response.getString("bcons"));
								// When the flag says the service is not running, it is stopped
								// first so that the start below begins fresh. A service that is
								// already running just gets a new onStartCommand, which binds
								// again and reloads the regions.
								if (!BeaconsMonitoringService.runing()) {
									context.stopService(new Intent(context, BeaconsMonitoringService.class));
								}
								context.startService(new Intent(context, BeaconsMonitoringService.class));
							} catch (JSONException e) {
							}

						}

						@Override
						public void requestError(JSONObject response) {

						}
					});
				} else {
					context.stopService(new Intent(context, BeaconsMonitoringService.class));
				}
			} else {
				// Within the distance and time limits no request is made, and the service is
				// restarted only when its flag says it is not running.
				if (!BeaconsMonitoringService.runing()) {
					context.stopService(new Intent(context, BeaconsMonitoringService.class));
					context.startService(new Intent(context, BeaconsMonitoringService.class));
				}

			}
		}

	}

	/**
	 * Reports that the device entered the region of the given beacon UUID, together with the
	 * device type "1" and the push registration id. The response is ignored.
	 */
	public static void BconDiscover(Context context, String uuid) {
		Log.e("BeaconHelper", "BconDiscover");
		RequestParams params = new RequestParams();
		params.put("uuid", uuid);
		params.put("dev_type", "1");
		String id_customer = getIdCustomer(context);
		// The customer id is sent only when the stored value is non-empty.
		if (!id_customer.equals("")) {
			params.put("id_customer", id_customer);
		}
		params.put("pushDeviceId", MyFirebaseMessagingService.getRegistrationId());
		ApiRestClient.post(context, "bconDiscover", params, new ApiResponseHandlerBase(context) {

			@Override
			public void requestSuccess(JSONObject response) {
			}

			@Override
			public void requestError(JSONObject response) {

			}
		});
		Log.e("", "entered");
	}

	private static String getIdCustomer(Context context) {
		AppPreferences pref = AppPreferences.getInstance();
		return pref.getString("id_customer");
	}

}
