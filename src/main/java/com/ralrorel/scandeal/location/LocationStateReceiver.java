/*
 * Restarts LocationManagerService on every broadcast it receives; stopping and then starting it
 * runs onCreate again, which re-registers updates with the currently best provider.
 */
package com.ralrorel.scandeal.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocationStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.stopService(new Intent(context, LocationManagerService.class));
        context.startService(new Intent(context, LocationManagerService.class));
    }

}
