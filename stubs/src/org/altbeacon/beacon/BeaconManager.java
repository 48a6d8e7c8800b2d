// Stand-in for the real AltBeacon library, kept in stubs/: only what the app calls, plus
// reportBeacon, by which a test (the device's radio) tells it of a beacon in range. It keeps the
// monitored regions and tells the MonitorNotifier when a reported beacon is in one of them.
package org.altbeacon.beacon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class BeaconManager {

    private static BeaconManager instance;

    private final List<BeaconParser> beaconParsers = new ArrayList<>();
    private final List<BeaconConsumer> consumers = new ArrayList<>();
    private final List<Region> monitoredRegions = new ArrayList<>();
    private MonitorNotifier monitorNotifier;

    private BeaconManager() {
    }

    public static synchronized BeaconManager getInstanceForApplication(Context context) {
        if (instance == null) {
            instance = new BeaconManager();
        }
        return instance;
    }

    public List<BeaconParser> getBeaconParsers() {
        return beaconParsers;
    }

    /**
     * The scanning service is at hand at once: the consumer is told so before this returns.
     */
    public void bind(BeaconConsumer consumer) {
        synchronized (consumers) {
            if (!consumers.contains(consumer)) {
                consumers.add(consumer);
            }
        }
        consumer.onBeaconServiceConnect();
    }

    public void unbind(BeaconConsumer consumer) {
        synchronized (consumers) {
            consumers.remove(consumer);
        }
    }

    public void setMonitorNotifier(MonitorNotifier monitorNotifier) {
        this.monitorNotifier = monitorNotifier;
    }

    /**
     * A copy, so a caller may stop monitoring while it walks through it.
     */
    public Collection<Region> getMonitoredRegions() {
        synchronized (monitoredRegions) {
            return new ArrayList<>(monitoredRegions);
        }
    }

    /**
     * A region with the unique id of one already monitored replaces it.
     */
    public void startMonitoringBeaconsInRegion(Region region) throws RemoteException {
        synchronized (monitoredRegions) {
            remove(region.getUniqueId());
            monitoredRegions.add(region);
        }
    }

    public void stopMonitoringBeaconsInRegion(Region region) throws RemoteException {
        synchronized (monitoredRegions) {
            remove(region.getUniqueId());
        }
    }

    private void remove(String uniqueId) {
        for (Iterator<Region> it = monitoredRegions.iterator(); it.hasNext(); ) {
            if (it.next().getUniqueId().equals(uniqueId)) {
                it.remove();
            }
        }
    }

    /**
     * A beacon with these identifiers is in range. While a consumer is bound, the MonitorNotifier
     * is told didEnterRegion, on the main thread, for each monitored region the beacon belongs to.
     */
    public void reportBeacon(String uuid, int major, int minor) {
        synchronized (consumers) {
            if (consumers.isEmpty()) {
                return;
            }
        }
        for (final Region region : getMonitoredRegions()) {
            if (region.matches(uuid, major, minor)) {
                Runnable enter = new Runnable() {
                    @Override
                    public void run() {
                        MonitorNotifier notifier = monitorNotifier;
                        if (notifier != null) {
                            notifier.didEnterRegion(region);
                        }
                    }
                };
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    enter.run();
                } else {
                    new Handler(Looper.getMainLooper()).post(enter);
                }
            }
        }
    }
}
