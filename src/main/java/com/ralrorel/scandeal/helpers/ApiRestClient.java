/*
 * Sends API calls through one shared AsyncHttpClient. post checks connectivity, adds token,
 * version, language and a signature key, then posts form-encoded data to the configured base URL
 * plus the action name; getImage does a plain GET of a full URL. All state is static and shared by
 * every caller: the session token, which setToken, restoreToken and saveToken move in and out of a
 * Bundle, and the last Context passed in, which calculateHash reads for the salt string. The key
 * is an MD5 hex digest from hashMD5.
 */
package com.ralrorel.scandeal.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.ralrorel.scandeal.R;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ApiRestClient
{
  private static AsyncHttpClient client = new AsyncHttpClient();
  private static String token;
  private static final String VERSION = "1.5";

  /**
   * Set by post and getImage on each call and read by calculateHash, so hashing works only after
   * one of them has stored a Context.
   */
  private static Context ctx;

  private static final int TIMEOUT = 1000 * 30; // 30 seconds timeout


  public static void cancelRequests(Context context)
  {
    // Cancels requests tied to this context, interrupting ones already running.
    client.cancelRequests(context, true);
  }


  public static void setToken(String token)
  {
    ApiRestClient.token = token;
  }


  public static void restoreToken(Bundle bundle)
  {
    // A null bundle leaves the current token unchanged; a bundle without the key sets it to null.
    if (bundle != null)
    {
      token = bundle.getString("token");
    }
  }


  public static void saveToken(Bundle bundle)
  {
    bundle.putString("token", token);
  }


  public static void post(Context ctx, String action, RequestParams params, AsyncHttpResponseHandler responseHandler)
  {
    ApiRestClient.ctx = ctx;

    // internet check
    if (!isNetworkAvailable(ctx))
    {
      // Without a network the request is dropped rather than queued, and other Context types
      // return with no message.
      if (ctx instanceof ActivityExtend)
      {
        ((ActivityExtend)ctx).showAlertDialog(R.string.app_name, R.string.internet_connection_problem, R.string.ok);
      }
      return;
    }

    if (params == null)
    {
      params = new RequestParams();
    }

    // check if the login or token parameter should be set
    if (!action.equals("login") && !action.equals("register") && !action.equals("socialLogin"))
    {
      params.put("token", token);
    }

    // app version
    params.put("version", VERSION);

    // The order matters: the key is computed over the URL and params holding only token and
    // version, so language and key, added afterwards, are not part of the hash input.
    String url  = getAbsoluteUrl(action);

    // calculate api auth key
    String key    = calculateHash(url, params);

    // add language param
    params.put("language", LocaleManager.LangApi());

    // add secret key
    params.put("key", key);

    if (!Config.DEVELOPMENT && Config.SSL)
    {
      try
      {
        // The library's default socket factory is set only outside development with SSL on; a
        // failure is logged and the request still goes ahead.
        client.setSSLSocketFactory(SSLSocketFactory.getSocketFactory());
      }
      catch (Exception e)
      {
        Log.e("ApiRestClient", e.getMessage());
      }
    }

    client.setTimeout(TIMEOUT);

    try
    {
      client.post(ApiRestClient.ctx, url, params.getEntity(), "application/x-www-form-urlencoded", responseHandler);
    }
    catch (UnsupportedEncodingException e)
    {
      e.printStackTrace();
    }
  }


  public static void getImage(Context ctx, String url, AsyncHttpResponseHandler responseHandler)
  {
    ApiRestClient.ctx = ctx;

    // internet check
    if (!isNetworkAvailable(ctx))
    {
      // As in post: only an ActivityExtend can show the alert.
      if (ctx instanceof ActivityExtend)
      {
        ((ActivityExtend)ctx).showAlertDialog(R.string.error, R.string.internet_connection_problem, R.string.ok);
      }
      return;
    }

    if (!Config.DEVELOPMENT && Config.SSL)
    {
      try
      {
        client.setSSLSocketFactory(SSLSocketFactory.getSocketFactory());
      }
      catch (Exception e)
      {
        Log.e("ApiRestClient", e.getMessage());
      }
    }

    client.setTimeout(TIMEOUT);
    client.get(url, null, responseHandler);
  }


  private static String calculateHash(String url, RequestParams params)
  {
    String salt   = "?";
    // The hash input is the URL, a "?", the params' string form, and then the salt resource string
    // appended in the return line.
    String result = url + salt + params;

    // calculates hash and salts the result
    return hashMD5(result + ctx.getString(R.string.forbis_salt));
  }


  public static String hashMD5(String value)
  {
    // Calculates MD5 hash
    try
    {
      MessageDigest messageDigest = MessageDigest.getInstance("MD5");
      messageDigest.reset();
      messageDigest.update(value.getBytes("UTF-8"));

      byte[] resultByte   = messageDigest.digest();
      // Signum 1 keeps the value non-negative, and toString(16) drops leading zeros, so the loop
      // pads back to 32 hex characters; a digest whose first byte is 0x0f yields 31 digits and
      // gets one "0" prepended.
      BigInteger bigInt   = new BigInteger(1, resultByte);
      StringBuilder text  = new StringBuilder(bigInt.toString(16));

      while (text.length() < 32)
      {
        text.insert(0, "0");
      }

      return text.toString();
    }
    catch (NoSuchAlgorithmException e)
    {
      Log.e("ApiRestClient", e.getMessage());
    }
    catch (UnsupportedEncodingException e)
    {
      Log.e("ApiRestClient", e.getMessage());
    }

    // Reached only if MD5 or UTF-8 is unavailable, and the caller then gets a null key.
    return null;
  }


  private static String getAbsoluteUrl(String relativeUrl)
  {
    return Config.getApiUrl() + relativeUrl;
  }


  /**
   * Any active network counts and its connected state is not checked; a NullPointerException from
   * a missing service is treated as connected, so the request is still attempted.
   */
  public static boolean isNetworkAvailable(Context context)
  {
    try
    {
      ConnectivityManager connectivityManager = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE));
      return connectivityManager.getActiveNetworkInfo() != null;
    }
    catch (NullPointerException e)
    {
      return true;
    }
  }
}
