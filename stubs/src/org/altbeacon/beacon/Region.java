// Stand-in for the real AltBeacon library, kept in stubs/: only what the app calls. A null
// identifier matches any value.
package org.altbeacon.beacon;

public class Region {

    private final String uniqueId;
    private final Identifier id1;
    private final Identifier id2;
    private final Identifier id3;

    public Region(String uniqueId, Identifier id1, Identifier id2, Identifier id3) {
        this.uniqueId = uniqueId;
        this.id1 = id1;
        this.id2 = id2;
        this.id3 = id3;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    boolean matches(String uuid, int major, int minor) {
        return (id1 == null || id1.matches(uuid))
                && (id2 == null || id2.matches(String.valueOf(major)))
                && (id3 == null || id3.matches(String.valueOf(minor)));
    }
}
