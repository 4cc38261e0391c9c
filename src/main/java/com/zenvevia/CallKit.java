/*
 * Opens the call screens with a call's intent and sends HTTP requests about a call to the call
 * server on one shared Volley queue. Every request goes through send, which rereads the stored
 * server address each time, so a changed "callServerUrl" takes effect on the next request. The
 * status and ping helpers only log the outcome, while getRoomCallInfo and the listener overload of
 * reportCallStatus hand it to the caller.
 */
package com.zenvevia;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens the call screens and talks to the call server over HTTP (JSON both ways). The server's
 * address is the string call_server_url unless "callServerUrl" is stored in the "rocketUser"
 * preferences.
 */
public class CallKit {
  private static final String TAG = "@CallDebug/CallKit";
  /**
   * Ringing ends this many ms before the call's ringing lifetime is over.
   */
  public static final long WAKE_UP_DELAY = 2000;
  public static final String SERVER_URL_KEY = "callServerUrl";
  /**
   * Built on first use by getRequestQueue and then shared by every request.
   */
  private static RequestQueue requestQueue;

  public static void startActivity(CallInfo callInfo, Class<?> screen, Context context) {
    // NEW_TASK is needed because callers such as CallIntentService start screens from a service or
    // application context, and Android requires it there.
    Intent intent = callInfo.toIntent()
      .setClass(context, screen)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  public static void reportCallStatus(String callId, String status, Context context) {
    reportCallStatus(callId, status, context,
      response -> Log.d(TAG, "reportCallStatus: " + response),
      error -> Log.d(TAG, "reportCallStatus: " + error));
  }

  public static void reportCallStatus(String callId, String status, Context context,
                                      Response.Listener<JSONObject> listener,
                                      Response.ErrorListener errorListener) {
    JSONObject body = new JSONObject();
    // A failed put is only logged; the request is still sent, then with an empty JSON body.
    try {
      body.put("status", status);
    } catch (JSONException e) {
      Log.d(TAG, "reportCallStatus: " + e);
    }
    // Example: status "reject" for call "c1" posts {"status":"reject"} to
    // <server>/calls/c1/status.
    send(context, Request.Method.POST, callId, "/status", body, listener, errorListener);
  }

  /**
   * Answers {"success": true, "data": {...}}, data holding the fields that CallInfo(JSONObject)
   * reads.
   */
  public static void getRoomCallInfo(String callId, Context context,
                                     Response.Listener<JSONObject> listener,
                                     Response.ErrorListener errorListener) {
    send(context, Request.Method.GET, callId, "", null, listener, errorListener);
  }

  public static void pingVoipCall(String callId, Context context) {
    // The body is an empty JSON object.
    send(context, Request.Method.POST, callId, "/ping", new JSONObject(),
      response -> Log.d(TAG, "pingVoipCall: " + response),
      error -> Log.d(TAG, "pingVoipCall: " + error));
  }

  private static void send(Context context, int method, String callId, String path, JSONObject body,
                           Response.Listener<JSONObject> listener,
                           Response.ErrorListener errorListener) {
    String server = context.getSharedPreferences("rocketUser", Context.MODE_PRIVATE)
      .getString(SERVER_URL_KEY, context.getString(R.string.call_server_url));
    // Uri.encode escapes the id, so callId "a b" gives <server>/calls/a%20b followed by the path;
    // the room lookup uses the path "".
    String url = server + "/calls/" + Uri.encode(callId) + path;
    JsonObjectRequest request = new JsonObjectRequest(method, url, body, listener, errorListener);
    // Nothing is cached, so each GET of room info reaches the server.
    request.setShouldCache(false);
    getRequestQueue(context).add(request);
  }

  /**
   * Synchronized so that two threads can't each build a queue; the application context keeps the
   * shared queue from holding on to a screen.
   */
  private static synchronized RequestQueue getRequestQueue(Context context) {
    if (requestQueue == null) {
      requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }
    return requestQueue;
  }
}
