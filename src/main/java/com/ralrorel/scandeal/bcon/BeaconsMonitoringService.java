/*
 * Android background service that uses the AltBeacon library to watch the beacon regions cached by
 * BeaconHelper. onStartCommand registers a beacon layout and binds to the BeaconManager. Once the
 * binding connects, onBeaconServiceConnect clears any previously monitored regions and monitors
 * one region per cached UUID. Entering a region forwards its UUID to BeaconHelper.BconDiscover. A
 * static flag set in onCreate and cleared in onDestroy lets BeaconHelper ask whether an instance
 * is alive.
 */
package com.ralrorel.scandeal.bcon;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.Collection;
import java.util.List;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;

public class BeaconsMonitoringService extends Service implements BeaconConsumer {

    /**
     * True from onCreate until onDestroy. It is static, so BeaconHelper can read it through
     * runing() without holding a service reference.
     */
    private static boolean run;

    public static boolean runing() {
        return run;
    }

    private BeaconManager beaconManager;


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.e("", "Beacons monitoring service created");
        run = true;
    }

    @Override
    public void onDestroy() {
        // The flag is cleared first, so it reads false even if the cleanup below throws. All
        // cleanup errors are swallowed.
        run = false;
        try {
            if (beaconManager != null) {
                Collection<Region> monitoredRegions = beaconManager.getMonitoredRegions();

                for (Region region : monitoredRegions) {
                    try {
                        beaconManager.stopMonitoringBeaconsInRegion(region);
                    } catch (RemoteException e) {
                    }
                }
                beaconManager.unbind(this);
            }
            Log.e("", "Beacons monitoring service destroyed");
        } catch (Throwable e) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            beaconManager = BeaconManager.getInstanceForApplication(this);
            // Registers a parser for the given beacon byte layout so that matching advertisements
            // can be recognised.
            beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
            beaconManager.bind(this);

        } catch (Throwable e) {
            // If setup fails, the system is told not to recreate the service. On success,
            // START_STICKY asks it to restart the service after the process is killed.
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    @Override
    public void onBeaconServiceConnect() {
        // Only region entries act. The unique id of each region is set to its UUID string below,
        // so that id is what reaches BconDiscover.
        beaconManager.setMonitorNotifier(new MonitorNotifier() {
            @Override
            public void didEnterRegion(Region region) {
                BeaconHelper.BconDiscover(BeaconsMonitoringService.this, region.getUniqueId());
            }

            @Override
            public void didExitRegion(Region region) {

            }

            @Override
            public void didDetermineStateForRegion(int state, Region region) {

            }
        });
        if (beaconManager != null) {
            try {
                // Stops every region left over from an earlier binding, so that only the current
                // cached list is monitored.
                Collection<Region> monitoredRegions = beaconManager.getMonitoredRegions();
                for (Region region : monitoredRegions) {
                    try {
                        beaconManager.stopMonitoringBeaconsInRegion(region);
                    } catch (RemoteException e) {
                    }
                }
            } catch (Throwable e) {
            }
            try {
                List<String> uuidList = BeaconHelper.getBeaconList();
                for (String uuid : uuidList) {
                    // The region matches the UUID as its first identifier. The second and third
                    // identifiers are null, which AltBeacon treats as matching any value.
                    Region region = new Region(uuid, Identifier.parse(uuid), null, null);
                    beaconManager.startMonitoringBeaconsInRegion(region);
                }
            } catch (RemoteException e) {
                Log.e("RemoteException ", String.valueOf(e.getMessage()));
            }catch (Throwable e){

            }
        }
    }
}
