/*
 * Turns a tap on a push notification into an activity launch, copying the broadcast's extras (the
 * "data" JSON) onto the activity intent. The static activity field chooses the target:
 * "MainActivity" or "Help" opens MainActivity, and anything else, including the initial "none",
 * opens SplashActivity.
 */
package com.ralrorel.scandeal.pushnotifications;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralrorel.scandeal.activities.SplashActivity;
import com.ralrorel.scandeal.customer.activities.MainActivity;

public class PushBroadcastReceiver extends BroadcastReceiver {

	private final static Object lock = new Object();
	public static String activity = "none";
	/**
	 * Pre-incremented for each launch, so each PendingIntent gets a new request code.
	 * FLAG_CANCEL_CURRENT replaces any existing one with the same code.
	 */
	private static int id;
	public static boolean startFromPush = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		synchronized(lock) {
			Intent launchIntent;
	
			if (activity.equals("MainActivity") || activity.equals("Help")) {
				launchIntent = new Intent(context, MainActivity.class);
			} else {
				launchIntent = new Intent(context, SplashActivity.class);
			}
		
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		
			launchIntent.putExtras(intent.getExtras());
		
			PendingIntent pendingIntent = PendingIntent.getActivity(context, ++id, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			try {
				pendingIntent.send();
			} catch (PendingIntent.CanceledException e) {
				Log.e("", e.getMessage());
			} catch (NullPointerException e) {
				Log.e("", e.getMessage());
			}
		}
	}
}
