/*
 * Checks that the service opens the screen that fits each call, once through enqueueWork and a
 * started service, and otherwise by calling onHandleIntent directly for each next action.
 */
package com.zenvevia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallIntentServiceTest extends CallTestBase {
  @Test
  public void ringingPushOpensTheIncomingScreen() throws Exception {
    CallIntentService.enqueueWork(app, new CallInfo(pushData("s1", "ringing")).toIntent());
    // Robolectric only records startService, so the service is built from the recorded intent and
    // started; its work runs off the test thread, hence the wait.
    Robolectric.buildService(CallIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, Duration.ofSeconds(10));
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(IncomingCallActivity.class.getName(), started.getComponent().getClassName());
    assertEquals("s1", CallInfo.fromIntent(started).getCallId());
  }

  /** Hands the call to the service; returns the screen it opened, or null. */
  private String handle(CallInfo info) {
    Robolectric.buildService(CallIntentService.class).create().get().onHandleIntent(info.toIntent());
    Intent started = shadowOf(app).getNextStartedActivity();
    return started == null ? null : started.getComponent().getShortClassName();
  }

  @Test
  public void opensTheScreenForTheNextAction() throws Exception {
    Map<String, String> expired = pushData("s2", "ringing");
    // 28000 ms into a 30000 ms lifetime is expired, since 28000 ≥ 30000 - WAKE_UP_DELAY, so this
    // ringing push opens nothing.
    expired.put("ringingStartAt", String.valueOf(System.currentTimeMillis() - 28000));
    assertNull(handle(new CallInfo(expired)));

    assertEquals(".JitsiMeetNavigatorActivity", handle(new CallInfo(jsMap(jsCall("s3", "start")))));

    CallInfo ending = new CallInfo(pushData("s4", "end"));
    // An end opens the screen that shows the call, chosen by the stored status: the incoming
    // screen for ringing, the conference for start, and none for end.
    ending.setLocalStatus("ringing", app);
    assertEquals(".IncomingCallActivity", handle(ending));
    ending.setLocalStatus("start", app);
    assertEquals(".JitsiMeetNavigatorActivity", handle(ending));

    ending.setLocalStatus("end", app);
    assertNull(handle(ending));
    CallInfo invalid = new CallInfo(pushData("s5", "ringing"));
    // Without a subject the call is invalid, and nothing opens.
    invalid.setSubject(null);
    assertNull(handle(invalid));
  }
}
