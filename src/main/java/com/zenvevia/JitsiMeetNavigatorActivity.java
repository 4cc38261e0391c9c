/*
 * Runs the conference on top of JitsiMeetActivity and keeps the call state in step with it.
 * initialize reads a CallInfo from the intent, marks it "start" and enqueues "JITSI_CALL_SHOW". It
 * then joins at once when a room URL is present, or first fetches room info by call id. onCreate
 * sets the window flags, listens for Jitsi broadcast events and starts a timer that pings the
 * call. Conference events are echoed as "jitsi-call-message" local broadcasts. Termination, an
 * "end" intent or destruction mark the call ended and hide the screen status, and setting
 * screenStatus to "JITSI_CALL_HIDE" keeps onDestroy from repeating that work.
 */
package com.zenvevia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.facebook.react.bridge.UiThreadUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.jitsi.meet.sdk.BroadcastEvent;
import org.jitsi.meet.sdk.JitsiMeetActivity;
import org.jitsi.meet.sdk.JitsiMeetConferenceOptions;
import org.jitsi.meet.sdk.JitsiMeetUserInfo;
import org.json.JSONObject;

public class JitsiMeetNavigatorActivity extends JitsiMeetActivity {
  private static final String TAG = "@CallDebug/JitsiMeet";
  private Handler mHandler = new Handler();
  private CallInfo callInfo = null;
  /**
   * Runs pings on its own timer thread; cancelled in onDestroy.
   */
  private Timer pingTimer;
  private String screenStatus = "";
  /**
   * Delay in ms between the "call ended" toast and finish on an "end" intent.
   */
  private final Integer PRE_END_TIMEOUT = 2000;
  private Runnable preEndRunnable = new Runnable() {
    public void run() {
      finish();
    }
  };

  private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      onBroadcastReceived(intent);
    }
  };

  /**
   * Registers for every BroadcastEvent type, though onBroadcastReceived handles only three. The
   * receiver is unregistered in onDestroy.
   */
  private void registerForBroadcastMessages() {
    IntentFilter intentFilter = new IntentFilter();
    for (BroadcastEvent.Type type : BroadcastEvent.Type.values()) {
      intentFilter.addAction(type.getAction());
    }
    LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
  }
  /**
   * Used when the intent has no room URL: room info is fetched by callId. Only a success response
   * leads to a join. A request error, room info that is not valid, or an exception while reading
   * the response shows a toast and closes the screen.
   */
  public void prepareInitialize() {
    String callId = callInfo.getCallId();
    final Context ctx = getApplicationContext();
    CallKit.getRoomCallInfo(callId, ctx, response -> {
      try {
        boolean success = response.getBoolean("success");
        // A false success flag neither joins nor closes the screen.
        if (success) {
          CallInfo info = new CallInfo(response.getJSONObject("data"));
          if (!info.isValid()) {
            Toast.makeText(ctx, "Could not find room", Toast.LENGTH_LONG).show();
            finish();
            return;
          }
          callInfo = info;
          postInitialize();
        }
      } catch (Exception ex) {
        Toast.makeText(ctx, ex.toString(), Toast.LENGTH_LONG).show();
        finish();
      }
    }, error -> {
      Log.d(TAG, "Voip.InError:" + error.toString());
      Toast.makeText(ctx, error.toString(), Toast.LENGTH_LONG).show();
      finish();
    });
  }
  /**
   * The join options come from callInfo. Most SDK features are turned off, video sharing and
   * picture-in-picture stay on, and video mute follows getCanEnableVideo. "join" is reported right
   * after join is called, not when the conference reports it joined.
   */
  private void postInitialize() {
    JitsiMeetUserInfo userInfo = new JitsiMeetUserInfo();
    userInfo.setDisplayName(callInfo.getLocalDisplayName());
    // The avatar is optional: a malformed URL leaves it unset and the join goes ahead.
    try {userInfo.setAvatar(new URL(callInfo.getLocalAvatar()));} catch (MalformedURLException e) {}
    JitsiMeetConferenceOptions options = new JitsiMeetConferenceOptions.Builder()
      .setRoom(callInfo.getUrl())
      .setSubject(callInfo.getSubject())
      .setVideoMuted(callInfo.getVideoMuted())
      .setAudioMuted(callInfo.getAudioMuted())
      .setAudioOnly(callInfo.getAudioOnly())
      .setUserInfo(userInfo)
      .setFeatureFlag("meeting-password.enabled", false)
      .setFeatureFlag("call-integration.enabled", false)
      .setFeatureFlag("live-streaming.enabled", false)
      .setFeatureFlag("close-captions.enabled", false)
      .setFeatureFlag("welcomepage.enabled", false)
      .setFeatureFlag("kick-out.enabled", false)
      .setFeatureFlag("video-share.enabled", true)
      .setFeatureFlag("add-people.enabled", false)
      .setFeatureFlag("recording.enabled", false)
      .setFeatureFlag("calendar.enabled", false)
      .setFeatureFlag("invite.enabled", false)
      .setFeatureFlag("chat.enabled", false)
      .setFeatureFlag("pip.enabled", true)
      .setFeatureFlag("video-mute.enabled", callInfo.getCanEnableVideo())
      .build();
    join(options);
    // join and broadcast the status
    CallKit.reportCallStatus(callInfo.getCallId(), "join", getApplicationContext());
  }

  /**
   * Called from the timer thread every cycle; does nothing until a call with an id is held.
   */
  protected void pingVoipCall() {
    if (callInfo != null && callInfo.getCallId() != null)
      CallKit.pingVoipCall(callInfo.getCallId(), getApplicationContext());
  }

  /**
   * The UI-thread assertion and the send share one try block, so any exception either throws is
   * logged rather than raised to the caller.
   */
  private void broadcastCallMessage(String status) {
    try {
      UiThreadUtil.assertOnUiThread();
      Intent localBroadcast = new Intent("jitsi-call-message");
      localBroadcast.putExtra("status", status);
      LocalBroadcastManager.getInstance(this).sendBroadcast(localBroadcast);
    } catch (Exception ex) {
      Log.d(TAG, ex.getMessage());
    }
  }

  /**
   * Unlike the incoming screen, also marks the call "handled" before enqueuing the new status.
   */
  private void broadcastScreenStatus(String status) {
    if (callInfo == null) {
      Log.d(TAG, "broadcastScreenStatus: Invalid call Info");
      return;
    }
    if (status.equals(callInfo.getActivityStatus())) return;
    callInfo.setCallStatus("handled");
    callInfo.setActivityStatus(status);
    CallIntentService.enqueueWork(getApplicationContext(), callInfo.toIntent());
  }
  /**
   * Overrides the superclass hook. Without call info it returns, and no join happens.
   */
  @Override
  protected void initialize() {
    Log.d(TAG, "initialize");
    screenStatus = "JITSI_CALL_SHOW";
    callInfo = CallInfo.fromIntent(getIntent());
    if (callInfo == null) {
      Log.d(TAG, "initialize: Invalid callInfo");
      return;
    }
    Log.d(TAG, "initialize: " + callInfo.toString());
    callInfo.setLocalStatus("start", getApplicationContext());
    broadcastScreenStatus("JITSI_CALL_SHOW");
    // A missing URL means the room must be fetched by call id before joining.
    if (callInfo.getUrl() != null) {
      postInitialize();
    } else {
      prepareInitialize();
    }
  }
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // On API 28 and later, content is kept out of the display cutout area.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      getWindow().getAttributes().layoutInDisplayCutoutMode =
        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
    }
    int uiOptions =
      View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_IMMERSIVE;
    getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    // The system UI flags are applied before super.onCreate, and the keep-on and show-when-locked
    // flags after it.
    super.onCreate(savedInstanceState);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
      | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    registerForBroadcastMessages();
    // The first ping comes after 1000 ms, then every 5000 ms: at 1 s, 6 s, 11 s and so on.
    pingTimer = new Timer();
    pingTimer.schedule(
      new TimerTask() {
        @Override
        public void run() {
          pingVoipCall();
        }
      },
      1000,
      5000
    );
  }

  /**
   * callInfo may still be null here, so any valid intent is accepted when no call is held.
   */
  @Override
  public void onNewIntent(Intent intent) {
    CallInfo updateInfo = CallInfo.fromIntent(intent);
    if (updateInfo == null || !updateInfo.isValid()) {
      Log.d(TAG, "onNewIntent: Invalid updateInfo");
      return;
    }
    if (callInfo != null && !callInfo.isTheSameCall(updateInfo)) {
      Log.d(TAG, "onNewIntent: Not the same callId");
      return;
    }
    String action = updateInfo.estimateNextAction(getApplicationContext());
    Log.d(TAG, "onNewIntent: action=" + action);
    if (action.equals("end")) {
      // we should finish here or do the leaving room
      // here just comply the action
      screenStatus = "JITSI_CALL_HIDE";
      if (callInfo != null) callInfo.setLocalStatus("end", getApplicationContext());
      broadcastScreenStatus("JITSI_CALL_HIDE");
      Toast.makeText(getApplicationContext(), R.string.call_ended, Toast.LENGTH_LONG).show();
      // The finish is delayed so the toast can be seen. If the activity stops before then, onStop
      // drops the pending finish.
      mHandler.postDelayed(preEndRunnable, PRE_END_TIMEOUT);
    }
    // Reached only for a valid intent for this call, or for any call while none is held. Earlier
    // returns skip the superclass handling.
    super.onNewIntent(intent);
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Removes a pending delayed finish.
    mHandler.removeCallbacks(preEndRunnable);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Skipped without call info, or once the end or terminated paths have set "JITSI_CALL_HIDE",
    // so "leave" is reported only once.
    if (callInfo != null && !screenStatus.equals("JITSI_CALL_HIDE")) {
      screenStatus = "JITSI_CALL_HIDE";
      callInfo.setLocalStatus("end", getApplicationContext());
      broadcastScreenStatus("JITSI_CALL_HIDE");
      Response.Listener<JSONObject> listener = response -> {
        Log.d(TAG, "Voip.JitsiRes:" + response.toString());
      };
      Response.ErrorListener errorListener = error -> {
        Log.d(TAG, "Voip.JitsiErr:" + error.toString());
      };
      broadcastCallMessage("CONFERENCE_TERMINATED");
      // save the leave conference
      CallKit.reportCallStatus(callInfo.getCallId(), "leave", getApplicationContext(), listener, errorListener);
    }
    // Stops the ping thread whether or not call info was ever set.
    if (pingTimer != null) {
      pingTimer.cancel();
    }
    LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
  }
  // We only need to process our event
  public void onPhpfoxConferenceWillJoin(HashMap<String, Object> data) {
    // Turns the SDK event into a local "jitsi-call-message" broadcast; the event data is not used.
    try {
      Log.d(TAG, "Voip.JitsiRes: onPhpfoxConferenceWillJoin");
      broadcastCallMessage("CONFERENCE_WILL_JOIN");
    } catch (Exception ex) {
      Log.d(TAG, ex.getMessage());
    }
  }
  public void onPhpfoxConferenceJoined(HashMap<String, Object> data) {
    try {
      Log.d(TAG, "Voip.JitsiRes: onPhpfoxConferenceJoined");
      broadcastCallMessage("CONFERENCE_JOINED");
    } catch (Exception ex) {
      Log.d(TAG, ex.getMessage());
    }
  }
  /**
   * Repeats onDestroy's end steps and sets "JITSI_CALL_HIDE" first, so a later onDestroy skips
   * them and "leave" is not reported twice.
   */
  public void onPhpfoxConferenceTerminated(HashMap<String, Object> data) {
    try {
      Log.d(TAG, "Voip.JitsiRes: onPhpfoxConferenceTerminated");
      screenStatus = "JITSI_CALL_HIDE";
      callInfo.setLocalStatus("end", getApplicationContext());
      broadcastScreenStatus("JITSI_CALL_HIDE");
      broadcastCallMessage("CONFERENCE_TERMINATED");
      Response.Listener<JSONObject> listener = response -> {
        Log.d(TAG, "Voip.JitsiRes:" + response.toString());
      };
      Response.ErrorListener errorListener = error -> {
        Log.d(TAG, "Voip.JitsiErr:" + error.toString());
      };
      CallKit.reportCallStatus(callInfo.getCallId(), "leave", getApplicationContext(), listener, errorListener);
    } catch (Exception ex) {
      Log.d(TAG, ex.getMessage());
    }
  }

  /**
   * Event types other than joined, will-join and terminated are ignored.
   */
  private void onBroadcastReceived(Intent intent) {
    if (intent != null) {
      BroadcastEvent event = new BroadcastEvent(intent);
      switch (event.getType()) {
        case CONFERENCE_JOINED:
          onPhpfoxConferenceJoined(event.getData());
          break;
        case CONFERENCE_WILL_JOIN:
          onPhpfoxConferenceWillJoin(event.getData());
          break;
        case CONFERENCE_TERMINATED:
          onPhpfoxConferenceTerminated(event.getData());
          break;
      }
    }
  }
}
