/*
 * Checks the device's fixes against a server-supplied list of GPS regions and reports each new
 * entry to the backend. OnChangeLocation ignores fixes with an accuracy of 200 m or worse. If the
 * cached list was fetched less than 20 km away and no more than a day ago, it tests the fix
 * against each region. Otherwise GetRegions fetches a new list, caches it in AppPreferences with
 * the fix's position and the fetch time, and reruns OnChangeLocation. A region within 200 m is
 * reported through enterGPSRegion unless the stored visit list shows it was seen less than two
 * minutes ago.
 */
package com.ralrorel.scandeal.location;

import android.location.Location;
import android.text.format.DateUtils;

import com.ralrorel.scandeal.AndroidApp;
import com.ralrorel.scandeal.helpers.ApiResponseHandlerBase;
import com.ralrorel.scandeal.helpers.ApiRestClient;
import com.ralrorel.scandeal.helpers.AppPreferences;
import com.ralrorel.scandeal.helpers.RequestParams;
import com.ralrorel.scandeal.pushnotifications.MyFirebaseMessagingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushForPosition {

    //region dataNode

    static class Region {
        /**
         * Stays null when the JSON can't be parsed; every getter then falls into its catch and
         * returns its default.
         */
        private JSONObject data;

        public Region(String json) {
            try {
                data = new JSONObject(json);
            } catch (Throwable e) {

            }
        }

        public JSONObject getData() {
            return data;
        }

        /**
         * Returns 0 when the key is missing or data is null, which places such a region at 0,0.
         */
        public float getLongitude() {
            float result;
            try {
                result = (float) data.getDouble("longitude");
            } catch (Throwable e) {
                result = 0;
            }
            return result;
        }

        public float getLatitude() {
            float result;
            try {
                result = (float) data.getDouble("latitude");
            } catch (Throwable e) {
                result = 0;
            }
            return result;
        }

        public Location getLocation() {
            // The empty provider name doesn't matter, because the Location is only used for
            // distanceTo.
            Location location = new Location("");
            location.setLongitude(getLongitude());
            location.setLatitude(getLatitude());
            return location;
        }

        /**
         * A missing hash gives "", so two regions that both lack one are treated as the same
         * region in didEnterRegion.
         */
        public String getHash() {
            String result;
            try {
                result = data.getString("hash");
            } catch (Throwable e) {
                result = "";
            }
            return result;
        }

        /**
         * A missing value gives 0, which is far older than two minutes, so such an entry is
         * dropped from the visit list.
         */
        public long lastVisit() {
            long result;
            try {
                result = data.getLong("last_visit");
            } catch (Throwable e) {
                result = 0;
            }
            return result;
        }

        /**
         * Changes the wrapped object itself, so the new time is saved when getData is serialized
         * later.
         */
        public void updateLastVisit() {
            try {
                data.put("last_visit", System.currentTimeMillis());
            } catch (Throwable e) {

            }
        }
    }

    //endregion

    //region variables

    private static final Object lock = new Object();
    /**
     * Set by OnChangeLocation just before CheckRegion, which reads it.
     */
    private static Location location;

    //endregion

    //region private methods

    private static List<Region> getRegions() {
        List<Region> list = new ArrayList<>();
        try {
            AppPreferences preferences = AppPreferences.getInstance();
            // Each element is read as a string and parsed again into a Region. If the preference
            // is missing or malformed, the list comes back empty or holds only the elements read
            // before the failure.
            JSONArray array = new JSONArray(preferences.getString("regions"));
            for (int i = 0; i < array.length(); i++)
                list.add(new Region(array.getString(i)));
        } catch (Throwable e) {

        }

        return list;
    }

    private static List<Region> getVisitRegions() {
        List<Region> list = new ArrayList<>();
        try {
            AppPreferences preferences = AppPreferences.getInstance();
            JSONArray array = new JSONArray(preferences.getString("visit_regions"));
            for (int i = 0; i < array.length(); i++)
                list.add(new Region(array.getString(i)));
        } catch (Throwable e) {

        }
        return list;
    }

    private static void setVisitRegions(List<Region> regions) {
        try {
            JSONArray array = new JSONArray();
            for (Region region : regions) {
                try {
                    array.put(region.getData());
                } catch (Throwable e) {
                }
            }
            AppPreferences preferences = AppPreferences.getInstance();
            // Replaces the whole stored visit list with the given one.
            preferences.setString("visit_regions", array.toString());
        } catch (Throwable e) {
        }

    }

    private static void setRegions(JSONArray value, Location location) {
        try {
            AppPreferences preferences = AppPreferences.getInstance();
            preferences.setString("regions", value.toString());
            // The fetch time and position stored here are what OnChangeLocation later checks for
            // age and for the 20 km distance.
            preferences.setLong("last_update_region", System.currentTimeMillis());
            preferences.setFloat("regions_lat", (float) location.getLatitude());
            preferences.setFloat("regions_lon", (float) location.getLongitude());
        } catch (Throwable e) {

        }
    }

    private static void CheckRegion() {
        for (Region region : getRegions()) {
            // distanceTo gives metres; every region within 200 m gets its own didEnterRegion call,
            // and each call reads and rewrites the visit list.
            if (location.distanceTo(region.getLocation()) < 200) {
                didEnterRegion(region);
            }
        }
    }

    private static void didEnterRegion(Region region) {
        List<Region> visitRegions = getVisitRegions();
        List<Region> list = new ArrayList<>();
        boolean visitedBefore = false;
        for (Region regionVisit : visitRegions) {
            // Only visits less than 120000 ms (two minutes) old are kept. Every kept entry has its
            // time reset to now, not only the matching one, so an entry survives as long as some
            // region entry happens within two minutes of the last.
            if ((System.currentTimeMillis() - regionVisit.lastVisit()) < 120000) {
                // A matching entry is replaced by the incoming region with a fresh time, and no
                // request is sent. For example, if A was visited 90 s ago and B 150 s ago,
                // entering A keeps A, drops B, and reports nothing.
                if (regionVisit.getHash().equals(region.getHash())) {
                    visitedBefore = true;
                    region.updateLastVisit();
                    list.add(region);
                } else {
                    regionVisit.updateLastVisit();
                    list.add(regionVisit);
                }

            }
        }
        // The region is new or its last visit has expired: it is reported to the server and
        // recorded.
        if(!visitedBefore){
            region.updateLastVisit();
            RegionDiscover(region.getHash());
            list.add(region);
        }

        setVisitRegions(list);
    }

    //endregion

    //region public methods

    public static void OnChangeLocation(Location location) {
        // Fixes with an accuracy of 200 m or worse are ignored entirely.
        if(location.getAccuracy()< 200) {
            AppPreferences preferences = AppPreferences.getInstance();
            // The cached list is used only when it was fetched less than 20 km from here and no
            // more than a day ago; in every other case a new list is requested.
            if (checkActuality(location) && !((System.currentTimeMillis() - preferences.getLong("last_update_region")) > DateUtils.DAY_IN_MILLIS)) {
                PushForPosition.location = location;
                CheckRegion();
            } else GetRegions(location);
        }
    }

    private static boolean checkActuality(Location location) {
        Location lastLocation = new Location("");
        AppPreferences preferences = AppPreferences.getInstance();
        lastLocation.setLatitude(preferences.getFloat("regions_lat"));
        lastLocation.setLongitude(preferences.getFloat("regions_lon"));

        // Compares against the point where the cached region list was fetched; at 20 km or more
        // the list counts as outdated.
        return lastLocation.distanceTo(location) < 20000;
    }

    private static void RegionDiscover(String hash) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("hash", hash);
        // The responses are ignored in both handlers, so a failed report is neither retried nor
        // recorded.
        requestParams.put("dev_type", "1");
        requestParams.put("pushDeviceId", MyFirebaseMessagingService.getRegistrationId());

        String idCustomer = getIdCustomer();
        // id_customer is sent only when one is stored.
        if (!idCustomer.equals(""))
            requestParams.put("id_customer", idCustomer);

        ApiRestClient.post(AndroidApp.getAppContext(), "enterGPSRegion", requestParams, new ApiResponseHandlerBase(AndroidApp.getAppContext()) {
            @Override
            public void requestSuccess(JSONObject response) {
            }

            @Override
            public void requestError(JSONObject response) {
            }
        });
    }


    public static void GetRegions(final Location location) {
        // The lock makes the read and write of the GetRegions_time throttle happen as one step
        // across threads.
        synchronized (lock) {
            final String idCustomer = getIdCustomer();
            if (!idCustomer.equals("")) {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                // If either coordinate is exactly 0, no fetch is made.
                if (latitude != 0 && longitude != 0) {
                    AppPreferences preferences = AppPreferences.getInstance();
                    float lastTime = preferences.getFloat("GetRegions_time");
                    // The timestamp is written before the comparison below, so each call compares
                    // against the previous call's time, and returns when that was under two minutes ago.
                    preferences.setFloat("GetRegions_time", System.currentTimeMillis());
                    if (System.currentTimeMillis() - lastTime < 120000)
                        return;
                    RequestParams request = new RequestParams();
                    request.put("id_customer", idCustomer);
                    request.put("latitude", latitude);
                    request.put("longitude", longitude);
                    ApiRestClient.post(AndroidApp.getAppContext(), "getGPSRegions", request, new ApiResponseHandlerBase(AndroidApp.getAppContext()) {
                        @Override
                        public void requestSuccess(JSONObject response) {
                            try {
                                // If the response has no "regions" array, nothing is cached and
                                // OnChangeLocation is not rerun.
                                JSONArray result = response.getJSONArray("regions");
                                setRegions(result, location);
                                // setRegions has just stored this fix's position and time, so the
                                // rerun sees a distance of 0 m and an age of about 0 and goes on
                                // to CheckRegion with the new list.
                                OnChangeLocation(location);
                            } catch (JSONException e) {

                            }
                        }

                        @Override
                        public void requestError(JSONObject response) {

                        }
                    });
                }
            }
        }
    }

    private static String getIdCustomer() {
        AppPreferences preferences = AppPreferences.getInstance();
        // An empty value disables the region fetch and leaves id_customer out of the region
        // reports.
        return preferences.getString("id_customer");
    }
    //endregion
}
