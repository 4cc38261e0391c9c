/*
 * Drives the conference screen built from a call's intent against the test's call server. It
 * covers the options the screen joins with, fetching the room when the intent has no url, and
 * closing on a server error or an invalid call. It also covers a screen with no call, the
 * keep-alive pings, the SDK events it forwards and the single leave report however it closes.
 */
package com.zenvevia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jitsi.meet.sdk.BroadcastEvent;
import org.jitsi.meet.sdk.JitsiMeetConferenceOptions;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JitsiMeetNavigatorActivityTest extends CallTestBase {
  /**
   * setup runs create, start and resume, so a screen whose intent has a url has joined by the time
   * it returns.
   */
  private ActivityController<JitsiMeetNavigatorActivity> open(CallInfo info) {
    return Robolectric.buildActivity(JitsiMeetNavigatorActivity.class, info.toIntent()).setup();
  }

  private void waitForReport(String callId, String status) throws InterruptedException {
    // Reports go over Volley to the server, so they arrive some time after the screen acts.
    waitFor(() -> server.getReports(callId).contains(status), Duration.ofSeconds(10));
  }

  @Test
  public void joinsWithTheRoomUrl() throws Exception {
    Map<String, String> data = pushData("j1", "start");
    // audioOnly true and canEnableVideo false give muted video with video-mute disabled; the room
    // is the url, and the user's name is localDisplayName.
    data.put("audioOnly", "true");
    data.put("canEnableVideo", "false");
    CallInfo info = new CallInfo(data);
    JitsiMeetConferenceOptions options = open(info).get().getJoinedOptions();

    assertEquals("https://meet.example/room-j1", options.getRoom());
    assertEquals("Incoming video call", options.getSubject());
    assertTrue(options.getVideoMuted());
    assertFalse(options.getFeatureFlags().getBoolean("video-mute.enabled"));
    assertEquals("Charles", options.getUserInfo().getDisplayName());
    assertEquals("start", info.getLocalStatus(app));
    // Opening stores start, starts the service with JITSI_CALL_SHOW and reports join.
    assertEquals("JITSI_CALL_SHOW", CallInfo.fromIntent(shadowOf(app).getNextStartedService()).getActivityStatus());
    waitForReport("j1", "join");
  }

  @Test
  public void fetchesTheRoomWithoutUrlAndClosesOnServerError() throws Exception {
    Map<String, String> data = pushData("j2", "start");
    // Without a url, the screen asks the server for the call and joins the url it answers, here
    // the one pushData registered.
    data.remove("url");
    JitsiMeetNavigatorActivity screen = open(new CallInfo(data)).get();
    waitFor(() -> screen.getJoinedOptions() != null, Duration.ofSeconds(10));
    assertEquals("https://meet.example/room-j2", screen.getJoinedOptions().getRoom());

    CallInfo unknown = new CallInfo(data);
    // The server knows no call "unknown", so the lookup fails and the screen shows a toast and
    // closes without joining.
    unknown.setCallId("unknown");
    JitsiMeetNavigatorActivity failed = open(unknown).get();
    waitFor(failed::isFinishing, Duration.ofSeconds(10));
    assertNull(failed.getJoinedOptions());
    assertNotNull(ShadowToast.getTextOfLatestToast());

    // The server's j7 has no subject or display name, so the call it answers is not valid, and the
    // screen closes with "Could not find room".
    server.addCall(new JSONObject().put("callId", "j7").put("callStatus", "start").put("callType", "direct")
      .put("url", "https://meet.example/room-j7"));
    unknown.setCallId("j7");
    JitsiMeetNavigatorActivity invalid = open(unknown).get();
    waitFor(invalid::isFinishing, Duration.ofSeconds(10));
    assertNull(invalid.getJoinedOptions());
    assertEquals("Could not find room", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void withoutCallInfoEndsOnAValidIntentAndDestroys() throws Exception {
    // A screen opened with no call still ends on a valid end intent for a call stored as start: it
    // shows the toast at once and finishes after about 2 s.
    ActivityController<JitsiMeetNavigatorActivity> controller =
      Robolectric.buildActivity(JitsiMeetNavigatorActivity.class, new Intent()).setup();
    CallInfo ended = new CallInfo(pushData("j8", "end"));
    ended.setLocalStatus("start", app);
    controller.newIntent(ended.toIntent());
    assertEquals(app.getString(R.string.call_ended), ShadowToast.getTextOfLatestToast());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
    assertTrue(controller.get().isFinishing());

    // Neither this screen nor the first one sends any report for j8.
    Robolectric.buildActivity(JitsiMeetNavigatorActivity.class, new Intent()).setup().pause().stop().destroy();
    assertEquals(List.of(), server.getReports("j8"));
  }

  @Test
  public void keepAlivePingsUntilDestroyed() throws Exception {
    CallInfo info = new CallInfo(pushData("j3", "start"));
    // Pings run on real time: the first comes at least 950 ms after opening and the second at
    // least 5950 ms, so about 1 s and then 5 s later. After destroy, 5.5 s pass with no new ping.
    long start = System.currentTimeMillis();
    ActivityController<JitsiMeetNavigatorActivity> controller = open(info);
    waitFor(() -> server.getPings("j3") >= 1, Duration.ofSeconds(5));
    assertTrue(System.currentTimeMillis() - start >= 950);
    waitFor(() -> server.getPings("j3") >= 2, Duration.ofSeconds(8));
    assertTrue(System.currentTimeMillis() - start >= 5950);
    controller.pause().stop().destroy();
    int pings = server.getPings("j3");
    Thread.sleep(5500);
    assertEquals(pings, server.getPings("j3"));
  }

  @Test
  public void sdkEventsReachTheAppAndTerminatedLeavesOnce() throws Exception {
    // Collects the status extra of each jitsi-call-message broadcast; LocalBroadcastManager
    // delivers them on the main looper, hence the idle.
    List<String> messages = Collections.synchronizedList(new ArrayList<>());
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        messages.add(intent.getStringExtra("status"));
      }
    }, new IntentFilter("jitsi-call-message"));
    CallInfo info = new CallInfo(pushData("j4", "start"));
    ActivityController<JitsiMeetNavigatorActivity> controller = open(info);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of("CONFERENCE_WILL_JOIN", "CONFERENCE_JOINED"), messages);

    // A CONFERENCE_TERMINATED broadcast stores end, is forwarded as the third message, starts the
    // service with JITSI_CALL_HIDE and finishes the screen.
    LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(BroadcastEvent.Type.CONFERENCE_TERMINATED.getAction()));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("end", info.getLocalStatus(app));
    assertEquals("CONFERENCE_TERMINATED", messages.get(2));
    assertEquals("JITSI_CALL_HIDE", CallInfo.fromIntent(shadowOf(app).getNextStartedService()).getActivityStatus());
    assertTrue(controller.get().isFinishing());
    controller.pause().stop().destroy();
    waitForReport("j4", "leave");
    // Destroying after the termination must not add a second leave; the sleep leaves time for one
    // to arrive.
    Thread.sleep(300);
    assertEquals(1, Collections.frequency(server.getReports("j4"), "leave"));
  }

  @Test
  public void endedElsewhereShowsToastAndClosesAfterTwoSeconds() throws Exception {
    CallInfo info = new CallInfo(pushData("j5", "start"));
    ActivityController<JitsiMeetNavigatorActivity> controller = open(info);
    controller.newIntent(new CallInfo(pushData("j5", "end")).toIntent());
    assertEquals("end", info.getLocalStatus(app));
    assertEquals(app.getString(R.string.call_ended), ShadowToast.getTextOfLatestToast());
    // The close waits 2 s: the screen is not finishing at 1900 ms but is by 2100.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
    assertFalse(controller.get().isFinishing());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    assertTrue(controller.get().isFinishing());
  }

  @Test
  public void closingOtherwiseReportsLeaveOnce() throws Exception {
    // Closing without a termination event still reports leave, exactly once, after join.
    open(new CallInfo(pushData("j6", "start"))).pause().stop().destroy();
    waitForReport("j6", "leave");
    Thread.sleep(300);
    assertEquals(List.of("join", "leave"), server.getReports("j6"));
  }
}
