/*
 * Drives the incoming-call screen built from a call's intent. It covers what the screen shows and
 * stores when it opens, the ripples that start only after the avatar loads, and ringing and
 * vibration by ringer mode. It also covers the ways the screen ends: answer, decline, back, ring
 * timeout and an end intent for the same call.
 */
package com.zenvevia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallActivityTest extends CallTestBase {
  /**
   * setup takes the screen through create, start and resume with the call's intent.
   */
  private ActivityController<IncomingCallActivity> show(CallInfo info) {
    return Robolectric.buildActivity(IncomingCallActivity.class, info.toIntent()).setup();
  }

  @Test
  public void showsTheCallerAndStartsRipplesOnceTheAvatarLoads() throws Exception {
    // frames come with the clock, so that the endless ripple animation lets the looper idle
    ShadowChoreographer.setPaused(true);
    File avatar = new File(app.getCacheDir(), "avatar.png");
    try (FileOutputStream out = new FileOutputStream(avatar)) {
      Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    Map<String, String> data = pushData("c1", "ringing");
    data.put("avatar", "file://" + avatar.getAbsolutePath());
    CallInfo info = new CallInfo(data);
    IncomingCallActivity screen = show(info).get();

    assertEquals("Ada Lovelace", ((TextView) screen.findViewById(R.id.displayName)).getText().toString());
    assertEquals("Incoming video call", ((TextView) screen.findViewById(R.id.incomingStatus)).getText().toString());
    // Opening the screen stores ringing and starts CallIntentService with activity status
    // INCOMING_CALL_SHOW.
    assertEquals("ringing", info.getLocalStatus(app));
    Intent work = shadowOf(app).getNextStartedService();
    assertEquals(CallIntentService.class.getName(), work.getComponent().getClassName());
    assertEquals("INCOMING_CALL_SHOW", CallInfo.fromIntent(work).getActivityStatus());
    // The third ripple gets its animation only once the avatar has loaded.
    waitFor(() -> screen.findViewById(R.id.thirdRipple).getAnimation() != null, Duration.ofSeconds(10));
  }

  @Test
  public void anAvatarThatFailsStartsNoRipples() throws Exception {
    IncomingCallActivity screen = show(new CallInfo(pushData("c2", "ringing"))).get();
    // Twenty rounds move the looper 2 s and take about 1 s of real time, giving the missing avatar
    // file time to fail before the first ripple is checked.
    for (int i = 0; i < 20; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(50);
    }
    assertNull(screen.findViewById(R.id.firstRipple).getAnimation());
  }

  @Test
  public void ringsAndVibratesByTheRingerMode() throws Exception {
    int[] modes = {AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_NORMAL};
    // Each row is {rings, vibrates} for the mode at the same index: silent does neither, vibrate
    // only vibrates, and normal does both; the ring volume is set above zero first.
    boolean[][] expected = {{false, false}, {false, true}, {true, true}};
    AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
    audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
    for (int i = 0; i < modes.length; i++) {
      List<MediaPlayer> players = new ArrayList<>();
      // A new listener each round collects only the players that this round's screen creates.
      ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
      audio.setRingerMode(modes[i]);
      ActivityController<IncomingCallActivity> controller = show(new CallInfo(pushData("m" + i, "ringing")));
      boolean ringing = players.stream().anyMatch(MediaPlayer::isPlaying);
      assertEquals("rings in mode " + modes[i], expected[i][0], ringing);
      assertEquals("vibrates in mode " + modes[i], expected[i][1], shadowOf(vibrator).isVibrating());
      // Each screen is torn down before the next mode is tried.
      controller.pause().stop().destroy();
    }
  }

  @Test
  public void answerStartsTheConference() throws Exception {
    CallInfo info = new CallInfo(pushData("c3", "ringing"));
    ActivityController<IncomingCallActivity> controller = show(info);
    controller.get().findViewById(R.id.answerButton).performClick();

    // Answering stores start, opens the conference screen with the same call and finishes.
    assertEquals("start", info.getLocalStatus(app));
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(JitsiMeetNavigatorActivity.class.getName(), started.getComponent().getClassName());
    assertEquals("c3", CallInfo.fromIntent(started).getCallId());
    assertTrue(controller.get().isFinishing());
    // the ring timeout that follows changes nothing
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
    assertEquals("start", info.getLocalStatus(app));
  }

  @Test
  public void declineByButtonOrBackReportsReject() throws Exception {
    // The button and the back key both store end, finish the screen and report "reject" to the
    // server; the report goes over Volley, so the test waits for it.
    for (String callId : new String[] {"button", "back"}) {
      CallInfo info = new CallInfo(pushData(callId, "ringing"));
      IncomingCallActivity screen = show(info).get();
      if (callId.equals("button")) {
        screen.findViewById(R.id.declineButton).performClick();
      } else {
        screen.onBackPressed();
      }
      assertEquals("end", info.getLocalStatus(app));
      assertTrue(screen.isFinishing());
      waitFor(() -> server.getReports(callId).contains("reject"), Duration.ofSeconds(10));
    }
  }

  @Test
  public void ringTimeoutEndsTheCall() throws Exception {
    CallInfo info = new CallInfo(pushData("c4", "ringing"));
    // Read before the screen opens; with the 30000 ms lifetime this is just under 30000, so the
    // looper moves about 25000 ms and then 5100 more, which passes the screen's delay.
    long delay = info.getRingingDelayTimes();
    IncomingCallActivity screen = show(info).get();
    // the screen's own delay is at most this; the wall clock moves on meanwhile
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay - 5000));
    assertFalse(screen.isFinishing());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
    assertEquals("end", info.getLocalStatus(app));
    assertTrue(screen.isFinishing());
  }

  @Test
  public void endedElsewhereClosesOnlyForTheSameValidCall() throws Exception {
    // Two end intents are ignored: one for another call, even with ringing stored for it, and one
    // for this call made invalid by a null avatar. Only a valid end for c5 closes the screen.
    ActivityController<IncomingCallActivity> controller = show(new CallInfo(pushData("c5", "ringing")));
    CallInfo other = new CallInfo(pushData("other", "end"));
    other.setLocalStatus("ringing", app);
    controller.newIntent(other.toIntent());
    CallInfo invalid = new CallInfo(pushData("c5", "end"));
    invalid.setAvatar(null);
    controller.newIntent(invalid.toIntent());
    assertFalse(controller.get().isFinishing());

    controller.newIntent(new CallInfo(pushData("c5", "end")).toIntent());
    assertTrue(controller.get().isFinishing());
  }
}
