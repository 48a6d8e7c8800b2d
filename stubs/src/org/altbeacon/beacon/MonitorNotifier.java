// Stand-in for the real AltBeacon library, kept in stubs/: only what the app calls.
package org.altbeacon.beacon;

public interface MonitorNotifier {

    void didEnterRegion(Region region);

    void didExitRegion(Region region);

    void didDetermineStateForRegion(int state, Region region);
}
