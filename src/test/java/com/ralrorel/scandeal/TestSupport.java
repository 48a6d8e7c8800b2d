package com.ralrorel.scandeal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ralrorel.scandeal.activities.LoginActivity;
import com.ralrorel.scandeal.activities.SplashActivity;
import com.ralrorel.scandeal.customer.activities.MainActivity;
import com.ralrorel.scandeal.customer.activities.QRCodePage;
import com.ralrorel.scandeal.helpers.ApiRestClient;
import com.ralrorel.scandeal.helpers.QRReader;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Shared by the tests: waiting for API replies, the other device's side of the counter, screenshots. */
public final class TestSupport
{
	public static final String API = System.getProperty("scandeal.api", "http://127.0.0.1:18765/cellPhoneApi/cellPhoneApi/");

	private TestSupport()
	{
	}

	/** Idles the main looper until the condition holds (API replies arrive on loopj's threads). */
	public static void idleUntil(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 20000;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
			{
				return;
			}
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting");
			}
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}

	/** Polls every 4 s of the looper's clock (the QR page's poll interval) until the condition holds. */
	public static void pollUntil(BooleanSupplier condition)
	{
		idleUntil(() -> {
			ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
			return condition.getAsBoolean();
		});
	}

	/** Posts an action signed as the app signs it, as another device (e.g. the cashier's terminal) would. */
	public static JSONObject post(String action, String token, String... keyValues) throws Exception
	{
		StringBuilder raw = new StringBuilder();
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < keyValues.length; i += 2)
		{
			add(raw, body, keyValues[i], keyValues[i + 1]);
		}
		if (token != null)
		{
			add(raw, body, "token", token);
		}
		add(raw, body, "version", "1.5");
		String url = API + action;
		String salt = RuntimeEnvironment.getApplication().getString(R.string.forbis_salt);
		String key = ApiRestClient.hashMD5(url + "?" + raw + salt);
		body.append("&language=sk&key=").append(key);

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = connection.getOutputStream())
		{
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = connection.getInputStream())
		{
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	private static void add(StringBuilder raw, StringBuilder body, String key, String value) throws Exception
	{
		if (raw.length() > 0)
		{
			raw.append('&');
			body.append('&');
		}
		raw.append(key).append('=').append(value);
		body.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
	}

	/** The password as the app sends it. */
	public static String hashed(String password)
	{
		return ApiRestClient.hashMD5(RuntimeEnvironment.getApplication().getString(R.string.forbis_salt) + password);
	}

	/** The last SMS code the server "sent" to this phone. */
	public static String sms(String phone) throws Exception
	{
		return new String(Files.readAllBytes(new File("target/sms/" + phone + ".txt").toPath()), StandardCharsets.UTF_8).trim();
	}

	/** Runs the main looper for two seconds of animation time, letting API replies arrive. */
	public static void settle() throws Exception
	{
		for (int i = 0; i < 40; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}

	/** MainActivity keeps the search panel's state in a static field: tests start and leave it closed. */
	public static void closeSearchPanel() throws Exception
	{
		Field closed = MainActivity.class.getDeclaredField("search_flag");
		closed.setAccessible(true);
		closed.set(null, true);
	}

	/** The session token of a login, as a device that logged in with it holds it (e.g. the shop's terminal). */
	public static String token(String login, String password) throws Exception
	{
		return post("login", null, "login", login, "password", hashed(password)).getJSONObject("data").getString("token");
	}

	/** A customer registered through the API as the app registers one; each test makes its own. */
	public static final class Customer
	{
		public String phone;
		public String email;
		public String password = "secret12";
		public String name;
		public String token;
	}

	public static Customer registerCustomer() throws Exception
	{
		Customer customer = new Customer();
		String unique = String.valueOf(System.nanoTime() % 1000000000L);
		customer.phone = "+4219" + unique;
		customer.email = "c" + unique + "@test.example";
		customer.name = "Jana Test" + unique.substring(unique.length() - 3);
		String[] form = {"telefon", customer.phone, "email", customer.email, "password", hashed(customer.password),
				"password_repeat", hashed(customer.password), "sex", "2", "name", customer.name};
		post("register", null, form);
		String[] withCode = java.util.Arrays.copyOf(form, form.length + 2);
		withCode[form.length] = "sms_code";
		withCode[form.length + 1] = sms(customer.phone);
		customer.token = post("register", null, withCode).getJSONObject("data").getString("token");
		return customer;
	}

	/** From the launcher: Log in, type the login and password, tap the button; returns the screen it opens. */
	public static Activity logIn(String login, String password)
	{
		// a QR page that the last test left polling stops, as the app's exit stops it
		ApiRestClient.cancelRequests(MainActivity.activity);
		QRCodePage.stop();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		splash.findViewById(R.id.log_button_login).performClick();
		LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, shadowOf(splash).getNextStartedActivity()).setup().visible().get();
		((EditText) screen.findViewById(R.id.log_input_phone_email)).setText(login);
		((EditText) screen.findViewById(R.id.log_input_password)).setText(password);
		screen.findViewById(R.id.log_button_login).performClick();
		return next(screen);
	}

	/** Waits until the activity starts another one, then starts that one and returns it. */
	public static Activity next(Activity from)
	{
		Intent[] started = new Intent[1];
		idleUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		try
		{
			Class<? extends Activity> type = Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(type, started[0]).setup().visible().get();
		}
		catch (ClassNotFoundException e)
		{
			throw new AssertionError(e);
		}
	}

	/** Reads the text of the QR code that the image shows, as the cashier's camera does. */
	public static String readQr(ImageView view) throws Exception
	{
		Bitmap image = ((BitmapDrawable) view.getDrawable()).getBitmap();
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
	}

	/** Waits until the QR page shows its code, then reads it back from the image. */
	public static String qrPageCode(Activity screen) throws Exception
	{
		idleUntil(() -> screen.findViewById(R.id.qr_code_label_valid_until) != null
				&& screen.findViewById(R.id.qr_code_label_valid_until).getVisibility() == View.VISIBLE);
		return readQr(screen.findViewById(R.id.qr_code_image));
	}

	/** The camera that the QRReader in the activity's camera_preview has open. */
	public static Camera camera(Activity activity) throws Exception
	{
		QRReader reader = (QRReader) activity.getFragmentManager().findFragmentById(R.id.camera_preview);
		Field field = QRReader.class.getDeclaredField("camera");
		field.setAccessible(true);
		return (Camera) field.get(reader);
	}

	/** Shows the QR code of the text to that camera: one NV21 preview frame (the code's luminance, chroma neutral). */
	public static void showToCamera(Activity activity, String text) throws Exception
	{
		Camera camera = camera(activity);
		Camera.Size size = camera.getParameters().getPreviewSize();
		int width = size.width, height = size.height, side = Math.min(width, height);
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
		byte[] nv21 = new byte[width * height * 3 / 2];
		Arrays.fill(nv21, (byte) 128);
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				nv21[y * width + x] = (byte) (x < side && matrix.get(x, y) ? 0 : 255);
			}
		}
		shadowOf(camera).invokePreviewCallback(nv21);
	}

	/** Draws the activity's window into target/screens/NAME.png (needs @GraphicsMode(NATIVE)). */
	public static File screenshot(Activity activity, String name) throws Exception
	{
		View view = activity.getWindow().getDecorView();
		int width = view.getWidth() > 0 ? view.getWidth() : 480;
		int height = view.getHeight() > 0 ? view.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
		return file;
	}
}
