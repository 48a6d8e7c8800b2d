/*
 * Keeps the application context in a static field for later lookup, starts LocationManagerService,
 * initializes the Facebook SDK at launch, and installs MultiDex first.
 */
package com.ralrorel.scandeal;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.multidex.MultiDex;

import com.facebook.FacebookSdk;
import com.ralrorel.scandeal.location.LocationManagerService;

public class AndroidApp extends Application {
    private static Context context;

    public static Context getAppContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Any Throwable here is swallowed; context is assigned first, so it stays set even if
        // starting the service or the SDK throws.
        try {
            context = getApplicationContext();
            Intent locationManagerService = new Intent(getApplicationContext(), LocationManagerService.class);
            startService(locationManagerService);
            FacebookSdk.sdkInitialize(getApplicationContext());
        } catch (Throwable ignored) {
        }
    }

   @Override
   protected void attachBaseContext(Context base) {
       super.attachBaseContext(base);
       // Runs before onCreate, so secondary dex classes are loadable by then.
       MultiDex.install(this);
   }
}
