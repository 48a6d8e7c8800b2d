/*
 * Signs a user in through the Facebook SDK and then through the server's "socialLogin" endpoint,
 * as a base activity for subclasses. onCreate reads the intent's "action" extra to decide whether
 * automatic login is suppressed. It then registers a callback on the login button and may start an
 * automatic login from the SDK's current access token. Both the button path and the automatic path
 * go through facebookGetProfileAndLogin, which fetches the profile with a Graph "me" request,
 * stores it in UserModel and calls loginWithFacebook. A successful server login replaces the task
 * with MainActivity, a "gdpr_error" asks for consent and may retry, and any other error status
 * replaces the task with RegistrationActivity. The shared UserModel facebook-logged flag stops a
 * second profile callback from starting a second server login.
 */
package com.ralrorel.scandeal.helpers;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.ralrorel.scandeal.R;
import com.ralrorel.scandeal.activities.RegistrationActivity;
import com.ralrorel.scandeal.customer.activities.MainActivity;
import com.ralrorel.scandeal.models.UserModel;
import com.ralrorel.scandeal.pushnotifications.MyFirebaseMessagingService;
import com.ralrorel.scandeal.pushnotifications.PushBroadcastReceiver;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FacebookLoginActivity extends ActivityExtend {

    public AppPreferences preferences = AppPreferences.getInstance();
    /**
     * Set when the intent's "action" extra is 1 or 2; while true, onCreate skips the automatic
     * login from a stored access token.
     */
    protected boolean isLogout = false;
    /**
     * Button the SDK callback is registered on in onCreate; it has to be assigned before that
     * call, or the surrounding catch swallows the failure and no callback is set.
     */
    protected LoginButton loginButton;
    /**
     * Created in onCreate and handed every activity result in onActivityResult, which is how the
     * SDK delivers the login outcome to the registered callback.
     */
    CallbackManager callbackManager;
    /**
     * Becomes true only after the user accepts the GDPR dialog; from then on loginWithFacebook
     * sends gdpr=1.
     */
    private boolean gdpr = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The saved or device language is applied before anything is shown.
            LocaleManager.initLocale();
            // Cleared here so the Graph callback in facebookGetProfileAndLogin accepts the next
            // profile and starts a server login.
            UserModel.setFacebookLogged(false);
            try {
                Bundle intentExtras = getIntent().getExtras();
                if (intentExtras != null) {
                    // getInt returns 0 when "action" is absent, so a bare intent keeps isLogout
                    // false and allows auto login.
                    if (intentExtras.getInt("action") == 1) {
                        this.isLogout = true;
                    }
                    // Action 2 gives no auto login. The activity finishes only when
                    // LoginHelper.exit is set, and the flag is cleared so that happens once;
                    // otherwise the callback is registered for the login button.
                    if (intentExtras.getInt("action") == 2) {
                        this.isLogout = true;
                        if (LoginHelper.exit) {
                            LoginHelper.exit = false;
                            this.finish();
                            return;
                        }
                    }
                }
            } catch (Throwable ignored) {

            }
            callbackManager = CallbackManager.Factory.create();

            loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    Log.e("fb", loginResult.toString());
                    try {
                        facebookGetProfileAndLogin(AccessToken.getCurrentAccessToken());
                    } catch (Throwable ignored) {
                    }
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onError(FacebookException e) {
                    Log.e("", e.getMessage());
                }
            });

            // Auto login runs only when the screen was not opened for logout and the
            // "rememberpassword" preference is false.
            if (!this.isLogout && !preferences.getBoolean("rememberpassword")) {
                autoLogin(AccessToken.getCurrentAccessToken());
            }

        } catch (Throwable ignored) {
        }
    }

    private void reload() {
        try {
            ((LoginButton) findViewById(R.id.log_fb_button_login)).setReadPermissions(Collections.singletonList("email"));
            ((LoginButton) findViewById(R.id.log_fb_button_login)).setTypeface(Typeface.DEFAULT);
        } catch (Throwable ignored) {
        }
    }

    private void autoLogin(AccessToken accessToken) {
        // A push target of "MainActivity" consumes this call: the marker is reset to
        // "SplashActivity" and no auto login happens. Any other value is reset the same way and
        // login continues.
        if (PushBroadcastReceiver.activity.equals("MainActivity")) {
            PushBroadcastReceiver.activity = "SplashActivity";
            return;
        } else {
            PushBroadcastReceiver.activity = "SplashActivity";
        }

        // With no token, or an expired one, the user has to press the login button.
        if (accessToken == null || accessToken.isExpired()) {
            return;
        }
        if (!ApiRestClient.isNetworkAvailable(this)) {
            showAlertDialog(R.string.error, R.string.internet_connection_problem, R.string.ok);
            return;
        }
        // The dialog stays up while the request runs; the Graph callback hides it only when a
        // login is already under way, and otherwise the activity is later replaced.
        showScandealProgressDialog();
        facebookGetProfileAndLogin(accessToken);
    }

    public void facebookGetProfileAndLogin(AccessToken accessToken) {
        // Asynchronous Graph request for the current user; the callback runs after this method has
        // returned.
        GraphRequest request = GraphRequest.newMeRequest(
                accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        try {
                            // The flag is set before the server call, so a repeated profile
                            // callback only hides the dialog. It is cleared again only by onCreate
                            // or callFacebookLogout.
                            if (!UserModel.isFacebookLogged()) {
                                UserModel.setFacebookUser(object);
                                UserModel.setFacebookLogged(true);
                                loginWithFacebook();
                            } else {
                                hideScandealProgressDialog();
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                });
        Bundle parameters = new Bundle();
        // Only these four profile fields are requested; loginWithFacebook reads "email" from the
        // result.
        parameters.putString("fields", "id,name,email,gender");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Posts the stored profile's email and the token's user id, together with device and push
     * identifiers, to "socialLogin". Email and identifier are each left out if reading them
     * throws, for example when the profile has no "email" field or there is no current token.
     */
    public void loginWithFacebook() {
        RequestParams params = new RequestParams();
        params.put("provider", "facebook");

        try {
            params.put("email", UserModel.getFacebookUser().getString("email"));
        } catch (Throwable ignored) {
        }
        try {
            params.put("identifier", AccessToken.getCurrentAccessToken().getUserId());
        } catch (Throwable ignored) {
        }

        params.put("dev_id", "1");
        params.put("pushDeviceId", MyFirebaseMessagingService.getRegistrationId());
        params.put("phone_id", Helper.getPhoneID());
        params.put("phone_name", Helper.getDeviceName());

        if (this.gdpr) {
            params.put("gdpr", 1);
        }

        ApiRestClient.post(this, "socialLogin", params, new ApiResponseHandler(this) {
            @Override
            public void requestSuccess(JSONObject response) {
                try {
                    // The user data and language are stored before "token" is read, so they are
                    // kept even when the response has no token.
                    UserModel.MapUserInfo(response);
                    LocaleManager.setUserLocale();
                    // If the token read throws, it is only logged and navigation to MainActivity
                    // still happens.
                    ApiRestClient.setToken(response.getString("token"));

                } catch (JSONException e) {
                    Log.e("JSON", e.getMessage());
                }

                // Extras from the intent that opened this activity are passed on to MainActivity.
                Bundle intentExtras = getIntent().getExtras();

                final Intent i = new Intent(FacebookLoginActivity.this, MainActivity.class);
                // NEW_TASK together with CLEAR_TASK drops the current task, so Back cannot return
                // to this screen.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                if (intentExtras != null) {
                    i.putExtras(intentExtras);
                }
                // first_run is true while the "second_run" preference reads false; it is stored as
                // true at that moment, so later logins pass false.
                if (!preferences.getBoolean("second_run")) {
                    i.putExtra("first_run", true);
                    preferences.setBoolean("second_run", true);
                } else {
                    i.putExtra("first_run", false);
                }
                startActivity(i);
                finish();
                System.gc();
            }

            @Override
            public void requestError(JSONObject response) {
                try {
                    // If "error_status", "message" or "url" is missing, the JSONException is
                    // swallowed by the outer catch and nothing is shown.
                    if (response.getString("error_status").equals("gdpr_error")) {
                        String mes = response.getString("message");
                        final String more_url = response.getString("url");

                        setAlertDialogTextCenter(false);
                        showAlertDialog(R.string.app_name, mes,
                                R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        // Yes sets gdpr and repeats the whole request, which now
                                        // carries gdpr=1.
                                        gdpr = true;
                                        loginWithFacebook();
                                    }
                                }, R.string.no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                }, R.string.more, new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            // More opens the server-supplied URL in another app;
                                            // if no app can handle it, only a log entry results.
                                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(more_url));
                                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(i);
                                        } catch (ActivityNotFoundException e) {
                                            Log.e("", e.getMessage());
                                        }
                                    }
                                });
                    } else {

                        // Any other error status sends the user to registration and replaces the
                        // task.
                        final Intent i = new Intent(FacebookLoginActivity.this, RegistrationActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        finish();
                        System.gc();
                    }
                } catch (Throwable ignored) {
                }
            }

            @Override
            public void onFailure(String errorResponse) {
                super.onFailure(errorResponse);
                // After a transport failure the SDK session is logged out and the flag is cleared,
                // so the next attempt starts from scratch.
                FacebookLoginActivity.callFacebookLogout();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applied on each resume: it requests the email permission, whose field
        // loginWithFacebook reads, and resets the button font.
        reload();
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        super.onActivityResult(requestCode, responseCode, data);
        // Forwarding the result to the SDK is what makes the callback registered in onCreate fire.
        callbackManager.onActivityResult(requestCode, responseCode, data);
    }

    /**
     * Static so any screen can call it; logging out of the SDK and clearing the flag lets a later
     * profile callback start a new server login.
     */
    public static void callFacebookLogout() {
        try {
            LoginManager.getInstance().logOut();
            UserModel.setFacebookLogged(false);
        } catch (Throwable ignored) {
        }
    }
}
