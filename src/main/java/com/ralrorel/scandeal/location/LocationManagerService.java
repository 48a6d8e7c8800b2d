package com.ralrorel.scandeal.location;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.text.format.DateUtils;

import com.ralrorel.scandeal.bcon.BeaconHelper;
import com.ralrorel.scandeal.helpers.AppPreferences;

/**
 * Started service that listens to the best enabled provider and stores each fix in AppPreferences.
 * The static getters read those stored values.
 */
public class LocationManagerService extends Service implements LocationListener {

    /**
     * See function getLatitude(boolean ignoreAge)
     * @return latitude
     */
    public static double getLatitude() {
        return getLatitude(false);
    }

    /**
     * Returns last recorded local latitude
     * <p>
     * age < 1 hour
     * @return latitude
     */
    public static double getLatitude(boolean ignoreAge) {
        // Returns 0 when the stored fix is older than one hour (3 600 000 ms), unless ignoreAge is
        // set. A result of 0 can therefore mean a stale fix as well as a real zero coordinate.
        AppPreferences preferences = AppPreferences.getInstance();
        if (!ignoreAge && (System.currentTimeMillis() - preferences.getFloat("lastLocationTime")) > DateUtils.HOUR_IN_MILLIS) {
            return 0;
        }
        return preferences.getFloat("latitude");
    }

    /**
     * See function getLongitude(boolean ignoreAge)
     * @return longitude
     */
    public static double getLongitude() {
        return getLongitude(false);
    }

    /**
     * Returns last recorded local longitude
     * @return longitude
     */
    public static double getLongitude(boolean ignoreAge) {
        // Uses the same one-hour rule as getLatitude.
        AppPreferences preferences = AppPreferences.getInstance();
        if (!ignoreAge && (System.currentTimeMillis() - preferences.getFloat("lastLocationTime")) > DateUtils.HOUR_IN_MILLIS) {
            return 0;
        }
        return preferences.getFloat("longitude");
    }

    /**
     * Uses the same one-hour window as the coordinate getters.
     */
    public static boolean getActual(){
        AppPreferences preferences = AppPreferences.getInstance();
        return (System.currentTimeMillis() - preferences.getFloat("lastLocationTime")) <= DateUtils.HOUR_IN_MILLIS;
    }

    @Override public IBinder onBind(Intent intent) { return null; }
    /**
     * START_STICKY asks the system to recreate the service after it is killed.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) { return START_STICKY; }
    @Override public void onDestroy() { ((LocationManager)getSystemService(LOCATION_SERVICE)).removeUpdates(this); }

    @Override
    public void onCreate() {
        try {
            LocationManager locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
            try {
                // Drops any earlier registration of this listener before registering again.
                locationManager.removeUpdates(this);
            } catch (Throwable ignored) {

            }
            // figure out which location providers we can use
            Criteria criteria = new Criteria();
            // With enabledOnly set, only providers that are currently on are returned. When none
            // is on, the result is null and no updates are registered.
            final String bestProvider = locationManager.getBestProvider(criteria, true);
            if(bestProvider != null)
            {
                // Without location permission, the SecurityException is swallowed and the service
                // runs with no updates.
                try
                {
                    // Minimum interval is 1 000 000 ms (about 16.7 minutes), with no minimum
                    // distance.
                    locationManager.requestLocationUpdates(bestProvider, 1000000L, 0.0f, this);
                }
                catch (SecurityException ignored) { }
            }
        } catch (Throwable ignored) { }
    }

    @Override
    public void onLocationChanged(Location location) {
        setLocation(location);
    }

    private void setLocation(Location location) {
        AppPreferences preferences = AppPreferences.getInstance();
        float latitude = (float)location.getLatitude();
        float longitude =  (float)location.getLongitude();
        preferences.setFloat("latitude", latitude);
        preferences.setFloat("longitude", longitude);
        preferences.setFloat("lastLocationTime", System.currentTimeMillis());

        // Beacon regions are refreshed only when a Bluetooth adapter exists and is enabled.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(bluetoothAdapter != null){
            if(bluetoothAdapter.isEnabled()){
                BeaconHelper.GetRegions(this);
            }
        }

        // The GPS region check runs on every fix, whatever the Bluetooth state.
        PushForPosition.OnChangeLocation(location);
    }

    /**
     * Status change
     * @param provider The name of the location provider associated with this
     * update.
     * @param status OUT_OF_SERVICE if the provider is out of service, and this is not expected to change in the near future
     * TEMPORARILY_UNAVAILABLE if the provider is temporarily unavailable but is expected to be available shortly
     * @param extras an optional Bundle which will contain provider specific status variables.
     */
    @Override public void onStatusChanged(String provider, int status, Bundle extras) { }

    /**
     * Enable provider
     */
    @Override public void onProviderEnabled(String provider) { }

    /**
     * Disable provider
     */
    @Override public void onProviderDisabled(String provider) { }
}
