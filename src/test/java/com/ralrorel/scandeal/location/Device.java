package com.ralrorel.scandeal.location;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.ralrorel.scandeal.helpers.AppPreferences;
import com.ralrorel.scandeal.pushnotifications.MyFirebaseMessagingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The phone under the location and beacon tests: the system's side of services and fixes, and what the server recorded. */
public final class Device
{
	private Device()
	{
	}

	/** A fresh install allowed to use the location; the platform hands it its push token. */
	public static void freshInstall(String pushToken)
	{
		AppPreferences.getInstance().getAppSharedPreferences().edit().clear().commit();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken(pushToken);
	}

	/** Runs, as the system does, the next service of this type that the app asked it to start. */
	public static <T extends Service> T runStarted(Class<T> type)
	{
		Intent intent;
		do
		{
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			assertNotNull(type.getSimpleName() + " was not started", intent);
		}
		while (!type.getName().equals(intent.getComponent().getClassName()));
		return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
	}

	/** The user changes the location settings: the platform's broadcast makes LocationStateReceiver restart the service, which the system then runs. */
	public static void locationSettingsChanged()
	{
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		runStarted(LocationManagerService.class);
	}

	/** The GPS receiver reports a fix (the platform hands a listener one fix per interval it asked for). */
	public static void fix(double latitude, double longitude, float accuracy)
	{
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The region and beacon reports the server holds for this phone, a line "kind key pushDeviceId" each. */
	public static String reports(String phone)
	{
		File file = new File("target/reports/" + phone + ".txt");
		try
		{
			return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}
