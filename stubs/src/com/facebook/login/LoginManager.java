// Stand-in for the real Facebook SDK, kept in stubs/: only what the app calls.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginManager {

    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    /**
     * Ends the Facebook session: there is no current access token afterwards.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
