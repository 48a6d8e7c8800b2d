// Stand-in for the real AltBeacon library, kept in stubs/: only what the app calls.
package org.altbeacon.beacon;

public interface BeaconConsumer {

    void onBeaconServiceConnect();
}
