// Stand-in for the real AltBeacon library, kept in stubs/: only what the app calls. A UUID is kept
// in lower case, a number as its decimal text.
package org.altbeacon.beacon;

import java.util.Locale;

public class Identifier {

    private final String value;

    private Identifier(String value) {
        this.value = value;
    }

    public static Identifier parse(String text) {
        String value = text.trim().toLowerCase(Locale.ROOT);
        try {
            value = value.startsWith("0x") ? String.valueOf(Long.parseLong(value.substring(2), 16)) : String.valueOf(Long.parseLong(value));
        } catch (NumberFormatException ignored) {
        }
        return new Identifier(value);
    }

    boolean matches(String text) {
        return value.equals(parse(text).value);
    }

    @Override
    public String toString() {
        return value;
    }
}
