// Stand-in for the real AltBeacon library, kept in stubs/: only what the app calls. The layout is
// not needed, since the stand-in is told of beacons by their identifiers (BeaconManager).
package org.altbeacon.beacon;

public class BeaconParser {

    public BeaconParser setBeaconLayout(String beaconLayout) {
        return this;
    }
}
