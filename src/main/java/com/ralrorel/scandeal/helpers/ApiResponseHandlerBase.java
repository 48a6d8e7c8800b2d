/*
 * Turns raw HTTP callbacks from the async client into a check of a JSON envelope whose "status"
 * picks the branch: "ok" hands "data" to requestSuccess, and "error" hands it to requestError
 * unless its "error_status" is "security_failed" or "auth_failed". Transport failures, unknown
 * statuses and envelopes without "status" all end in the private onFailure(String), which only
 * logs. The Context from the constructor is used only to load the generic communication-error
 * string.
 */
package com.ralrorel.scandeal.helpers;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.ralrorel.scandeal.R;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponseHandlerBase extends AsyncHttpResponseHandler
{
  /**
   * Must be non-null whenever a failure path runs, since those paths call getString on it.
   */
  private Context ctx;


  public ApiResponseHandlerBase(Context ctx)
  {
    super();
    this.ctx = ctx;
  }


  @Override
  public void onStart()
  {
    Log.v("ApiResponseHandler", "Http Request Started");
  }


  @Override
  public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
  {
    try
    {
      // Decoded with the platform default charset; a body that is not a JSON object throws here
      // and is only logged, so neither requestSuccess nor requestError runs.
      String responseStr = new String(responseBody);
      onSuccess(new JSONObject(responseStr));
    }
    catch (JSONException e)
    {
      Log.e("ApiResponse JSON Error", e.getMessage());
    }
  }


  @Override
  public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
  {
    // With no body, the localized generic error is logged; otherwise the raw body text is.
    if (responseBody == null)
    {
      onFailure(ctx.getString(R.string.error_server_communication_error));
    }
    else
    {
      onFailure(new String(responseBody));
    }
  }


  @Override
  public void onFinish()
  {
    Log.v("ApiResponseHandler", "Http Request Finished");
  }


  private void onFailure(String message)
  {
    Log.e("ApiResponse onFailure", message);
  }


  private void onSuccess(JSONObject json)
  {
    try
    {
      if (json.has("status"))
      {
        String status           = json.getString("status");
        // Read before the status is compared, so an envelope without a "data" object throws even
        // for "ok" and ends in the catch below.
        JSONObject returnObject = json.getJSONObject("data");

        if (status.equals("ok"))
        {
          requestSuccess(returnObject);
        }
        else if (status.equals("error"))
        {
          if (returnObject.has("error_status"))
          {
            String errorStatus = returnObject.getString("error_status");

            // Security and auth failures both stop here: they are logged and requestError is not
            // called.
            if (errorStatus.equals("security_failed"))
            {
              // security check failed
              Log.e("ApiResponseHandler", "Security failed!");
              return;
            }

            if (errorStatus.equals("auth_failed"))
            {
              // auth check failed
              Log.e("ApiResponseHandler", "Auth failed!");
              return;
            }
          }
          requestError(returnObject);
        }
        else
        {
          // there was a problem with server communication
          onFailure(ctx.getString(R.string.error_server_communication_error));
        }
      }
      else
      {
        onFailure(ctx.getString(R.string.error_server_communication_error));
      }
    }
    catch (JSONException e)
    {
      Log.e("ApiResponse JSON Error", e.getMessage());
      onFailure(ctx.getString(R.string.error_server_communication_error));
    }
  }


  /**
   * Does nothing here, so the payload is dropped unless a subclass overrides it.
   */
  public void requestSuccess(JSONObject data)
  {
  }


  /**
   * Example: data {"message":"Expired"} passes "Expired" on, while data without "message" throws
   * and is only logged.
   */
  public void requestError(JSONObject data)
  {
    try
    {
      String message = data.getString("message");
      requestErrorMessage(message);
    }
    catch (JSONException e)
    {
      Log.e("ApiResponse JSON Error", e.getMessage());
    }
  }


  private void requestErrorMessage(String message)
  {
  }
}
