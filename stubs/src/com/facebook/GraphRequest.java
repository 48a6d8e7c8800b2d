// Stand-in for the real Facebook SDK, kept in stubs/: only what the app calls. A "me" request
// answers the signed-in profile (the requested "fields" of id, name, email) on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        final JSONObject me = me();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(me, new GraphResponse());
                }
            }
        });
    }

    /**
     * The profile of the token's user, or null when the token is missing or belongs to another.
     */
    private JSONObject me() {
        JSONObject profile = FacebookSdk.getProfile();
        if (accessToken == null || profile == null || !profile.optString("id").equals(accessToken.getUserId())) {
            return null;
        }
        String fields = parameters == null ? null : parameters.getString("fields");
        if (fields == null) {
            return profile;
        }
        JSONObject result = new JSONObject();
        try {
            for (String field : fields.split(",")) {
                field = field.trim();
                if (profile.has(field)) {
                    result.put(field, profile.get(field));
                }
            }
        } catch (JSONException e) {
            return profile;
        }
        return result;
    }
}
