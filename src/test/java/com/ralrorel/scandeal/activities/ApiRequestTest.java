/*
 * Tests the API client against the server the app talks to, under Robolectric. One test registers
 * through ApiRestClient.post with params holding spaces, ampersands, equals signs and accented
 * letters, and checks that the server sent an SMS for the phone. Another checks that a refused
 * token closes the calling screen with the security_failed toast instead of reaching requestError.
 * It then checks that the same refused reply finishes a registration screen but leaves the splash
 * launcher running. A third test checks that an image fetch with no active network answers neither
 * callback.
 */
package com.ralrorel.scandeal.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.facebook.FacebookSdk;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.ralrorel.scandeal.R;
import com.ralrorel.scandeal.TestSupport;
import com.ralrorel.scandeal.helpers.ApiResponseHandler;
import com.ralrorel.scandeal.helpers.ApiRestClient;
import com.ralrorel.scandeal.helpers.RequestParams;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import cz.msebera.android.httpclient.Header;

/** The rules every API call rests on: the key the app signs with, and the end of a screen the server refuses. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ApiRequestTest
{
	@Before
	public void noFacebookSession()
	{
		// Clears the Facebook profile, so the launcher built by openLogin does not sign in with a
		// profile left by another test.
		FacebookSdk.setProfile(null, null, null);
	}

	@Test
	public void serverAcceptsTheKeyOverTheParams() throws Exception
	{
		LoginActivity screen = LoginActivityTest.openLogin();
		// The last nine digits of nanoTime make each run register a phone and e-mail not used
		// before; e.g. 123456789012345 gives "789012345" and the phone "+4219789012345".
		String unique = String.valueOf(System.nanoTime() % 1000000000L);
		RequestParams params = new RequestParams();
		params.put("telefon", "+4219" + unique);
		params.put("email", "z+" + unique + "@test.example");
		// The password and name carry space, '&', '=' and '?', which have meaning in a
		// form-encoded body, plus non-ASCII letters, so the server accepts the request only if the
		// key matches the params as they were sent.
		params.put("password", "a b&c=d");
		params.put("password_repeat", "a b&c=d");
		params.put("sex", 2);
		params.put("name", "Žofia Malá & syn?");
		JSONObject[] reply = new JSONObject[1];
		ApiRestClient.post(screen, "register", params, new ApiResponseHandler(screen)
		{
			@Override
			public void requestSuccess(JSONObject data)
			{
				reply[0] = data;
			}
		});
		// Only requestSuccess is overridden, so reply[0] is filled only by an accepted reply.
		TestSupport.idleUntil(() -> reply[0] != null);
		// An SMS queued for the phone shows that the registration was carried out, not only that
		// some reply came back.
		assertFalse(TestSupport.sms("+4219" + unique).isEmpty());
	}

	@Test
	public void refusedTokenOrKeyEndsTheScreen() throws Exception
	{
		LoginActivity screen = LoginActivityTest.openLogin();
		boolean[] errorHandled = new boolean[1];
		// The server does not know this token, so the authenticated call below comes back refused.
		ApiRestClient.setToken("no-such-token");
		ApiRestClient.post(screen, "newAcclist", null, new ApiResponseHandler(screen)
		{
			@Override
			public void requestError(JSONObject data)
			{
				errorHandled[0] = true;
			}
		});
		TestSupport.idleUntil(screen::isFinishing);
		assertEquals(screen.getString(R.string.security_failed), ShadowToast.getTextOfLatestToast());
		// The refusal is handled inside ApiResponseHandler itself: the screen closes with the
		// toast and the subclass's requestError is never called.
		assertFalse(errorHandled[0]);

		// The server's reply to a wrong key ends any screen but the launcher.
		byte[] refused = postWithWrongKey();
		assertTrue(new String(refused, StandardCharsets.UTF_8).contains("security_failed"));
		RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		// Passing the raw reply straight to onSuccess with status 200 checks the handler's
		// decision on that body without another request.
		new ApiResponseHandler(registration).onSuccess(200, new Header[0], refused);
		assertTrue(registration.isFinishing());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		new ApiResponseHandler(splash).onSuccess(200, new Header[0], refused);
		assertFalse(splash.isFinishing());
		// The launcher neither finishes nor starts another activity on a refused reply.
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void withoutANetworkAnImageIsNotFetched()
	{
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		boolean[] answered = new boolean[1];
		ApiRestClient.getImage(app, TestSupport.API + "logo.png", new AsyncHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] body)
			{
				answered[0] = true;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error)
			{
				answered[0] = true;
			}
		});
		TestSupport.idleUntil(() -> true);
		// Neither onSuccess nor onFailure runs, so with no network the request is not made at all
		// rather than failing.
		assertFalse(answered[0]);
	}

	private static byte[] postWithWrongKey() throws Exception
	{
		// Posts the login form with plain HttpURLConnection, outside ApiRestClient, so the key in
		// the body is not one the app computed.
		HttpURLConnection connection = (HttpURLConnection) new URL(TestSupport.API + "login").openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream())
		{
			// The body is already form-encoded ('%40' stands for '@'), and its key is one the
			// server refuses.
			out.write("login=a%40test.example&password=x&version=1.5&language=en&key=0123".getBytes(StandardCharsets.UTF_8));
		}
		// getInputStream throws on an HTTP error status, so this only returns bytes when the
		// server sends its refusal with a success status.
		try (InputStream in = connection.getInputStream())
		{
			return in.readAllBytes();
		}
	}
}
