/*
 * Receives Firebase Cloud Messaging data messages, parses the JSON string under the "data" key,
 * and posts a system notification whose icons, ticker, title and text come from numeric codes in
 * that JSON. When id_large_icon is 0, the large icon is first downloaded from url_large_icon on a
 * background task, stored in the bitmap field, and only then is createNotification called. Other
 * codes build the notification at once. Tapping the notification broadcasts to
 * PushBroadcastReceiver with a JSON extra assembled per id_action.
 */
package com.ralrorel.scandeal.pushnotifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ralrorel.scandeal.R;
import com.ralrorel.scandeal.helpers.AppPreferences;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

	private static final String TAG = "PushNotifications";

	/**
	 * Static, so message handling is serialized across service instances. It covers only the
	 * parsing and scheduling here, not the later download or notification build.
	 */
	private static final Object lock = new Object();
	/**
	 * Downloaded icon for id_large_icon 0. It is written in onPostExecute just before
	 * createNotification reads it, both on the main thread.
	 */
	private Bitmap bitmap;

	/**
	 * Called when message is received.
	 *
	 * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		synchronized(lock) {
			try {
				Log.d(TAG, "From: " + remoteMessage.getFrom());

				// Check if message contains a data payload.
				if (remoteMessage.getData().size() > 0) {
					Log.d(TAG, "Message data payload: " + remoteMessage.getData());
					Map<String, String> data = remoteMessage.getData();
					// A malformed "data" string throws a JSONException outside the inner try. The
					// outer catch logs it, and no notification is posted.
					JSONObject obj = new JSONObject(data.get("data"));
					try {
						if (obj.getInt("id_large_icon") == 0) {
							// The download task is started through a main-looper Handler, so it is
							// created and executed on the main thread instead of the thread
							// onMessageReceived runs on.
							new Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
								public void run() {
									try {
										// get bitmap from image
										new AsyncTask<Void, Void, Bitmap>() {
											@Override
											protected void onPreExecute() {
												super.onPreExecute();
											}

											@Override
											protected Bitmap doInBackground(Void... params) {
												try {
													URL url = new URL(obj.getString("url_large_icon"));
													InputStream in = (InputStream) url.getContent();
													Bitmap decoded = BitmapFactory.decodeStream(in);
													in.close();
													// Scaled to 128x128 without filtering, ignoring
													// aspect ratio. If decoding yields null, the scaling
													// throws, the catch below handles it, and null is
													// returned.
													return Bitmap.createScaledBitmap(decoded, 128, 128, false);
												} catch (Exception e) {
													try {
														// getMessage can be null, and Log.e then throws a
														// NullPointerException, so an empty message is
														// logged instead.
														Log.e("Download image error", e.getMessage());
													} catch (NullPointerException ex) {
														Log.e("Download image error", "");
													}
												}
												return null;
											}

											@Override
											protected void onPostExecute(Bitmap result) {
												// With a null result case 0 falls back to
												// ic_launcher.
												bitmap = result;
												createNotification(obj);
											}
										}.execute();
									} catch (Throwable t) {
										createNotification(obj);
									}
								}
							});
						} else {
							createNotification(obj);
						}
					} catch (JSONException e) {
						Log.e(TAG, e.getMessage());
					}
				}
			} catch (Throwable e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	/**
	 * Every path reads id_large_icon, id_small_icon and id_action. Most paths also read title and
	 * text. A missing key throws a JSONException, which is logged, and nothing is posted.
	 */
	private void createNotification(JSONObject obj) {
		try {
			// set resourcess
			Resources r = getResources();

			// builder
			Notification.Builder builder = new Notification.Builder(this);

			// 0 uses the downloaded bitmap, or ic_launcher if the download failed. 2 uses
			// reklamacie_icon. Any other code uses ic_launcher.
			switch (obj.getInt("id_large_icon")) {
				case 0:
					if (bitmap != null) {
						builder.setLargeIcon(bitmap);
					} else {
						builder.setLargeIcon(BitmapFactory.decodeResource(r, R.drawable.ic_launcher));
					}
					break;

				case 2:
					builder.setLargeIcon(BitmapFactory.decodeResource(r, R.drawable.reklamacie_icon));
					break;

				default:
					builder.setLargeIcon(BitmapFactory.decodeResource(r, R.drawable.ic_launcher));
					break;
			}

			switch (obj.getInt("id_small_icon")) {
				case 1:
					builder.setSmallIcon(R.drawable.ic_launcher);
					break;

				case 2:
					builder.setSmallIcon(R.drawable.ic_launcher);
					break;

				default:
					builder.setSmallIcon(R.drawable.ic_launcher);
					break;
			}

			// A ticker in the payload wins. Otherwise actions 1 and 2 use their own strings, and
			// every other action uses push_ticker_0.
			if (obj.has("ticker")) {
				builder.setTicker(obj.getString("ticker"));
			} else {
				switch (obj.getInt("id_action")) {
					case 1:
						builder.setTicker(getString(R.string.push_ticker_1));

						break;

					default:
						builder.setTicker(getString(R.string.push_ticker_0));
						break;

					case 2:
						builder.setTicker(getString(R.string.push_ticker_2));

						break;
				}
			}

			// For action 1 the text gets a state label and the title gets the complaint label. For
			// example, state 2 gives complaint_state_2 + " " + text. A state outside 0–5 sets no
			// title or text.
			if (obj.getInt("id_action") != 1) {
				builder.setContentText(obj.getString("text")).setContentTitle(obj.getString("title"));

			} else {
				// reklamacia
				switch (obj.getInt("state")) {
					case 0:
						builder.setContentText(getString(R.string.complaint_state_0) + " " + obj.getString("text")).setContentTitle(getString(R.string.complaint) + obj.getString("title"));
						break;

					case 1:
						builder.setContentText(getString(R.string.complaint_state_1) + " " + obj.getString("text")).setContentTitle(getString(R.string.complaint) + obj.getString("title"));
						break;

					case 2:
						builder.setContentText(getString(R.string.complaint_state_2) + " " + obj.getString("text")).setContentTitle(getString(R.string.complaint) + obj.getString("title"));
						break;

					case 3:
						builder.setContentText(getString(R.string.complaint_state_3) + " " + obj.getString("text")).setContentTitle(getString(R.string.complaint) + obj.getString("title"));
						break;

					case 4:
						builder.setContentText(getString(R.string.complaint_state_4) + " " + obj.getString("text")).setContentTitle(getString(R.string.complaint) + obj.getString("title"));
						break;

					case 5:
						builder.setContentText(getString(R.string.complaint_state_5) + " " + obj.getString("text")).setContentTitle(getString(R.string.complaint) + obj.getString("title"));
						break;
				}
			}

			// Sent as the "data" extra. Action 0 wraps title, text and the nested data object.
			// Actions 1 and 2 send the nested object itself with id_action added. Action 3 puts it
			// under new_branch. Other actions send an empty object.
			JSONObject extra = new JSONObject();

			switch (obj.getInt("id_action")) {
				case 0:
					extra.put("title", obj.getString("title"));
					extra.put("message", obj.getString("text"));
					extra.put("data", obj.getJSONObject("data"));
					extra.put("id_action", 0);
					break;

				case 1:
					extra = obj.getJSONObject("data");
					extra.put("id_action", 1);
					break;

				case 2:
					extra = obj.getJSONObject("data");
					extra.put("id_action", 2);
					break;

				case 3:
					extra.put("id_action", 3);
					extra.put("new_branch", obj.getJSONObject("data"));
					break;
			}
			Intent intent = new Intent(this, PushBroadcastReceiver.class);
			intent.putExtra("data", extra.toString());
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			// The random int serves as both the request code and the notification id. Separate
			// messages therefore normally keep separate notifications and PendingIntents, instead
			// of FLAG_UPDATE_CURRENT overwriting one shared intent's extras.
			Random rand = new Random();
			int id = rand.nextInt();
			builder.setContentIntent(PendingIntent.getBroadcast(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

			// millis
			builder.setWhen(System.currentTimeMillis()).setAutoCancel(true);

			Notification notification = builder.getNotification();

			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			notification.defaults |= Notification.DEFAULT_SOUND;

			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null) {
				notificationManager.notify(id, notification);
			}
		} catch (JSONException e) {
			Log.e("JSON", e.getMessage());
		} catch (Throwable e) {
			Log.e(TAG, "Notification not shown", e);
		}

	}

	@Override
	public void onNewToken(String token) {
		// Each new token overwrites the stored one. getRegistrationId returns "" until one is
		// stored.
		AppPreferences.getInstance().setString(FCM_TOKEN, token);
	}

	public final static String FCM_TOKEN = "fcm_token";

	public static String getRegistrationId() {
		return AppPreferences.getInstance().getString(FCM_TOKEN, "");
	}
}
