package com.ralrorel.scandeal.helpers;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ralrorel.scandeal.AndroidApp;
import com.ralrorel.scandeal.R;
import com.ralrorel.scandeal.activities.SplashActivity;
import com.ralrorel.scandeal.customer.activities.MainActivity;
import com.ralrorel.scandeal.models.PokladnaModel;
import com.ralrorel.scandeal.models.UserModel;
import com.ralrorel.scandeal.pushnotifications.MyFirebaseMessagingService;
import com.ralrorel.scandeal.terminal.activities.Banners;
import com.ralrorel.scandeal.terminal.activities.TerminalMainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs in with a login (email or phone) and password, and logs out or exits. Each getInstance call
 * gives a helper bound to the calling screen, which it finishes once it moves on.
 */
public class LoginHelper {

    /**
     * Set by performLogout(true). FacebookLoginActivity reads it on a launch with action 2, finishes
     * that screen and clears it, so the app closes.
     */
    public static boolean exit = false;

    private final ActivityExtend activity;
    /**
     * The remember option login() uses; login(String, String, boolean) is given its own.
     */
    private final boolean remember;
    private final AppPreferences preferences = AppPreferences.getInstance();

    private LoginHelper(ActivityExtend activity, boolean remember) {
        this.activity = activity;
        this.remember = remember;
    }

    public static LoginHelper getInstance(ActivityExtend activity, boolean remember) {
        return new LoginHelper(activity, remember);
    }

    /**
     * Logs in with the remembered login and password (stored already hashed by an earlier login).
     * Unticking the remember box meanwhile ("rememberpassword" false) makes this login forget them.
     */
    public void login() {
        send(preferences.getString("lastemail"), preferences.getString("password"), preferences.getInt("password_len"),
                remember && preferences.getBoolean("rememberpassword"));
    }

    /**
     * The password is hashed as RegistrationActivity hashes the one it registers.
     */
    public void login(String login, String password, boolean remember) {
        String hashed = ApiRestClient.hashMD5(activity.getResources().getString(R.string.forbis_salt) + password);
        send(login, hashed, password.length(), remember);
    }

    private void send(final String login, final String password, final int passwordLength, final boolean remember) {
        RequestParams params = new RequestParams();
        params.put("login", login);
        params.put("password", password);
        params.put("dev_id", "1");
        params.put("pushDeviceId", MyFirebaseMessagingService.getRegistrationId());
        params.put("phone_id", Helper.getPhoneID());
        params.put("phone_name", Helper.getDeviceName());

        ApiRestClient.post(activity, "login", params, new ApiResponseHandler(activity) {
            @Override
            public void requestSuccess(JSONObject response) {
                boolean pokladna;
                try {
                    ApiRestClient.setToken(response.getString("token"));
                    // The reply's "user_type" is "pokladna" for a cashier and "customer" otherwise.
                    pokladna = "pokladna".equals(response.optString("user_type"));
                    if (pokladna) {
                        PokladnaModel.MapPokladnaModel(response);
                        LocaleManager.setTerminalLocale();
                    } else {
                        UserModel.MapUserInfo(response);
                        LocaleManager.setUserLocale();
                    }
                } catch (JSONException e) {
                    Log.e("JSON", e.getMessage());
                    requestErrorMessage(activity.getString(R.string.error_server_communication_error));
                    return;
                }
                savePreferences(login, password, passwordLength, remember, pokladna);
                start(pokladna ? TerminalMainActivity.class : MainActivity.class);
            }
        });
    }

    private void savePreferences(String login, String password, int passwordLength, boolean remember, boolean pokladna) {
        preferences.setString("lastemail", login);
        // The logins offered as suggestions, "|"-joined, each once.
        String emails = preferences.getString("emails");
        if (emails.isEmpty()) {
            preferences.setString("emails", login);
        } else if (!Helper.inArray(login, emails.split("\\|"))) {
            preferences.setString("emails", emails + "|" + login);
        }
        preferences.setBoolean("rememberpassword", remember);
        preferences.setString("password", remember ? password : "");
        preferences.setInt("password_len", remember ? passwordLength : 0);
        // Location and beacon reports carry it; a cashier is no customer.
        preferences.setString("id_customer", pokladna || UserModel.getUserId() == null ? "" : UserModel.getUserId());
    }

    /**
     * Opens the signed-in screen the way FacebookLoginActivity does after socialLogin, and a
     * cashier's chosen banner over the terminal when it is to start automatically.
     */
    private void start(Class<?> screen) {
        Bundle intentExtras = activity.getIntent().getExtras();

        final Intent i = new Intent(activity, screen);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (intentExtras != null) {
            i.putExtras(intentExtras);
        }
        if (!preferences.getBoolean("second_run")) {
            i.putExtra("first_run", true);
            preferences.setBoolean("second_run", true);
        } else {
            i.putExtra("first_run", false);
        }
        if (screen == TerminalMainActivity.class && preferences.getBoolean("auto_start") && !preferences.getString("url").isEmpty()) {
            // "Start automatically" on BannersSelect: the chosen banner opens over the terminal,
            // as that screen's show button opens it.
            Intent banners = new Intent(activity, Banners.class);
            banners.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            activity.startActivities(new Intent[]{i, banners});
        } else {
            activity.startActivity(i);
        }
        activity.finish();
        System.gc();
    }

    /**
     * With exit false the server ends the token, the user and the token are cleared and the
     * launcher opens with action 1 (no automatic login). With exit true the launcher opens with
     * action 2 and closes at once, which closes the app.
     */
    public void performLogout(boolean exit) {
        Intent i = new Intent(activity, SplashActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (exit) {
            LoginHelper.exit = true;
            i.putExtra("action", 2);
        } else {
            // Posted with the application context, so closing this screen does not cancel it.
            ApiRestClient.post(AndroidApp.getAppContext(), "logout", null, new ApiResponseHandlerBase(AndroidApp.getAppContext()));
            ApiRestClient.setToken(null);
            UserModel.cleanUser();
            preferences.setString("id_customer", "");
            i.putExtra("action", 1);
        }
        activity.startActivity(i);
        activity.finish();
        System.gc();
    }
}
