// Stand-in for the real Facebook SDK, kept in stubs/: only what the app calls.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
