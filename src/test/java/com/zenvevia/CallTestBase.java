/*
 * Sets up each Robolectric test against the test's call server. Before each test it starts a
 * CallServer, stores its URL under SERVER_URL_KEY in the "rocketUser" preferences so that CallKit
 * sends its requests there, and registers the default ringtone with the media shadow; after each
 * test the server stops. pushData gives the app a call as string push data and gives the server
 * the same call as typed JSON, jsCall and jsMap build a call as the JS side sends it, and waitFor
 * lets main-thread and background work catch up.
 */
package com.zenvevia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.zenvevia.callserver.CallServer;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.junit.After;
import org.junit.Before;

/** Starts the call server stand-in and points the app at it; makes calls that both know. */
abstract class CallTestBase {
  protected Application app;
  protected CallServer server;

  @Before
  public void startServer() throws Exception {
    app = RuntimeEnvironment.getApplication();
    server = new CallServer(0);
    // commit finishes the write before the test goes on.
    app.getSharedPreferences("rocketUser", Context.MODE_PRIVATE).edit()
      .putString(CallKit.SERVER_URL_KEY, server.getUrl()).commit();
    // the host's default ringtone, so that RingtoneManager can open it
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI),
      new ShadowMediaPlayer.MediaInfo(1000, 0));
  }

  @After
  public void stopServer() {
    server.stop();
  }

  /** Push data for a call that rings for 30 s from now; the server holds the call too. */
  protected Map<String, String> pushData(String callId, String callStatus) throws Exception {
    // Every value is a string, as in push data; ringingStartAt is now, so the call starts out
    // fresh.
    Map<String, String> data = new HashMap<>();
    data.put("callId", callId);
    data.put("callType", "direct");
    data.put("callStatus", callStatus);
    data.put("displayName", "Ada Lovelace");
    data.put("localDisplayName", "Charles");
    data.put("subject", "Incoming video call");
    // This file does not exist, so an avatar load from this data fails unless a test replaces it.
    data.put("avatar", "file:///nonexistent/avatar.png");
    data.put("localAvatar", "https://example.invalid/me.png");
    data.put("ringingStartAt", String.valueOf(System.currentTimeMillis()));
    data.put("ringingLifetime", "30000");
    data.put("url", "https://meet.example/room-" + callId);
    data.put("audioOnly", "false");
    data.put("canEnableVideo", "true");
    // The server gets the same fields, with the flags and times overwritten as booleans and
    // numbers and with incoming and group added; ringingStartAt is parsed from the same string, so
    // both sides share one instant.
    JSONObject json = new JSONObject((Map) data);
    json.put("incoming", true).put("group", false).put("audioOnly", false).put("canEnableVideo", true)
      .put("ringingStartAt", Long.parseLong(data.get("ringingStartAt"))).put("ringingLifetime", 30000L);
    server.addCall(json);
    return data;
  }

  /**
   * Holds no url, ringing times, local name, audioOnly or canEnableVideo.
   */
  protected static Map<String, Object> jsCall(String callId, String callStatus) {
    Map<String, Object> js = new HashMap<>();
    js.put("callId", callId);
    js.put("callStatus", callStatus);
    js.put("displayName", "Ada Lovelace");
    js.put("subject", "Incoming video call");
    js.put("avatar", "");
    js.put("group", false);
    return js;
  }

  /** The JS side's map, as the RN bridge hands it in. */
  protected static ReadableMap jsMap(Map<String, Object> values) {
    // Only the scalar getters work, and numbers must be stored as Double: getInt narrows a Double,
    // an Integer would fail the cast, and a missing boolean fails on unboxing.
    return new ReadableMap() {
      public boolean hasKey(String key) { return values.containsKey(key); }
      public boolean isNull(String key) { return values.get(key) == null; }
      public boolean getBoolean(String key) { return (Boolean) values.get(key); }
      public double getDouble(String key) { return (Double) values.get(key); }
      public int getInt(String key) { return ((Double) values.get(key)).intValue(); }
      public String getString(String key) { return (String) values.get(key); }
      public ReadableArray getArray(String key) { throw new UnsupportedOperationException(); }
      public ReadableMap getMap(String key) { throw new UnsupportedOperationException(); }
      public ReadableType getType(String key) { throw new UnsupportedOperationException(); }
      public ReadableMapKeySetIterator keySetIterator() { throw new UnsupportedOperationException(); }
    };
  }

  /** Runs the main looper until the condition holds, for at most the given time. */
  protected static void waitFor(BooleanSupplier condition, Duration limit) throws InterruptedException {
    // The deadline is wall-clock time. Each round moves the main looper's clock 50 ms and sleeps
    // 20 ms, so the server and Volley threads can progress.
    long end = System.currentTimeMillis() + limit.toMillis();
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      Thread.sleep(20);
    }
  }
}
