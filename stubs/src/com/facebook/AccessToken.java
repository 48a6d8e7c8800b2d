// Stand-in for the real Facebook SDK, kept in stubs/: only what the app calls. The current token
// is the one of the profile last signed in through the login button, until LoginManager.logOut.
package com.facebook;

public final class AccessToken {

    private static AccessToken current;

    private final String userId;

    AccessToken(String userId) {
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isExpired() {
        return false;
    }
}
