// Stand-in for the real Facebook SDK, kept in stubs/: only what the app calls. It signs in the
// profile set here (or by the system properties facebook.id, facebook.name, facebook.email).
package com.facebook;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public final class FacebookSdk {

    private static boolean profileSet = false;
    private static String id;
    private static String name;
    private static String email;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }

    /**
     * Sets the Facebook user the stand-in signs in, replacing the system properties; a null id
     * means nobody is signed in at Facebook, so the login button reports cancel. A session of the
     * previous profile ends (no current access token).
     */
    public static void setProfile(String id, String name, String email) {
        AccessToken.setCurrentAccessToken(null);
        FacebookSdk.profileSet = true;
        FacebookSdk.id = id;
        FacebookSdk.name = name;
        FacebookSdk.email = email;
    }

    /**
     * The profile as the Graph API's "me" answers it (id, name, email), or null when none is set.
     */
    static JSONObject getProfile() {
        String id = profileSet ? FacebookSdk.id : System.getProperty("facebook.id");
        String name = profileSet ? FacebookSdk.name : System.getProperty("facebook.name");
        String email = profileSet ? FacebookSdk.email : System.getProperty("facebook.email");
        if (id == null || id.isEmpty()) {
            return null;
        }
        try {
            JSONObject profile = new JSONObject();
            profile.put("id", id);
            if (name != null) {
                profile.put("name", name);
            }
            if (email != null) {
                profile.put("email", email);
            }
            return profile;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Signs the set profile in: it becomes the current access token. Null when no profile is set.
     */
    public static AccessToken signIn() {
        JSONObject profile = getProfile();
        if (profile == null) {
            return null;
        }
        AccessToken token = new AccessToken(profile.optString("id"));
        AccessToken.setCurrentAccessToken(token);
        return token;
    }
}
