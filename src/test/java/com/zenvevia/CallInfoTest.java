/*
 * Checks how CallInfo picks the next action from a pushed status and the status stored for the
 * call, how its push-map, JS-map and JSON constructors parse, that it survives being written
 * through an Intent into a Parcel, how the local status is stored and calls are matched, and when
 * ringing counts as expired.
 */
package com.zenvevia;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Parcel;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallInfoTest extends CallTestBase {
  /**
   * Builds call "n" from push data, or from the JS map when fromJs, and stores the given status
   * unless it is empty; it then removes "n" from the "rocketUser" preferences, so the next case
   * starts with nothing stored.
   */
  private String next(String callStatus, String stored, boolean fromJs) throws Exception {
    CallInfo info = fromJs ? new CallInfo(jsMap(jsCall("n", callStatus))) : new CallInfo(pushData("n", callStatus));
    if (!stored.isEmpty()) info.setLocalStatus(stored, app);
    String action = info.estimateNextAction(app);
    app.getSharedPreferences("rocketUser", 0).edit().remove("n").commit();
    return action;
  }

  @Test
  public void estimatesTheNextActionFromTheStoredStatus() throws Exception {
    // Read each case as pushed and stored giving an action: a start push with nothing stored gives
    // nothing, yet the same call from JS gives start; an end acts only when start is stored, not
    // end or nothing.
    assertEquals("ringing", next("ringing", "", false));
    assertEquals("invite", next("invite", "", false));
    assertEquals("nothing", next("ringing", "ringing", false));
    assertEquals("start", next("start", "invite", false));
    assertEquals("end", next("start", "ringing", false));
    assertEquals("start", next("start", "", true));
    assertEquals("nothing", next("start", "", false));
    assertEquals("end", next("end", "start", false));
    assertEquals("nothing", next("end", "end", false));
    assertEquals("nothing", next("end", "", false));
  }

  @Test
  public void constructorsParseByTheirOwnRules() throws Exception {
    Map<String, String> push = pushData("p1", "ringing");
    push.put("audioOnly", "TRUE");
    // The push constructor reads "TRUE" as false for audioOnly, and it throws
    // NumberFormatException once ringingStartAt is missing.
    assertFalse(new CallInfo(push).getAudioOnly());
    push.remove("ringingStartAt");
    assertThrows(NumberFormatException.class, () -> new CallInfo(push));

    CallInfo fromJs = new CallInfo(jsMap(jsCall("p2", "start")));
    // The JS map carries neither audioOnly nor canEnableVideo, yet both come out true.
    assertTrue(fromJs.getAudioOnly());
    assertTrue(fromJs.getCanEnableVideo());

    CallInfo fromJson = new CallInfo(new JSONObject()
      .put("url", "u").put("callId", "p3").put("callType", "direct").put("callStatus", "start")
      .put("displayName", "after the missing subject"));
    // With no subject in the JSON, callStatus is still read, but displayName comes out null even
    // though it is present, and the call is not valid.
    assertEquals("start", fromJson.getCallStatus());
    assertNull(fromJson.getDisplayName());
    assertFalse(fromJson.isValid());
  }

  @Test
  public void survivesTheParcelRoundTripThroughAnIntent() throws Exception {
    CallInfo info = new CallInfo(pushData("r1", "ringing"));
    info.setActivityStatus("INCOMING_CALL_SHOW");
    Parcel parcel = Parcel.obtain();
    info.toIntent().writeToParcel(parcel, 0);
    // The position is rewound so the Intent is read back from the start of the Parcel.
    parcel.setDataPosition(0);
    CallInfo back = CallInfo.fromIntent(Intent.CREATOR.createFromParcel(parcel));
    assertNotSame(info, back);
    assertEquals(info.getCallId(), back.getCallId());
    assertEquals(info.getLocalAvatar(), back.getLocalAvatar());
    assertEquals(info.getUrl(), back.getUrl());
    assertEquals("INCOMING_CALL_SHOW", back.getActivityStatus());
    assertEquals(info.getRingingDelayTimes(), back.getRingingDelayTimes(), 50);
    assertTrue(back.getCanEnableVideo());
    assertFalse(back.getAudioOnly());
    assertNull(CallInfo.fromIntent(new Intent()));
  }

  @Test
  public void storesItsLocalStatusAndMatchesCalls() throws Exception {
    CallInfo info = new CallInfo(pushData("Abc", "ringing"));
    assertEquals("", info.getLocalStatus(app));
    info.setLocalStatus("start", app);
    // A null status leaves the stored one as it was.
    info.setLocalStatus(null, app);
    assertEquals("start", info.getLocalStatus(app));
    // Call ids match ignoring case, and null never matches.
    assertTrue(info.isTheSameCall(new CallInfo(pushData("aBC", "end"))));
    assertFalse(info.isTheSameCall(new CallInfo(pushData("other", "end"))));
    assertFalse(info.isTheSameCall(null));
  }

  @Test
  public void ringingExpiresWakeUpDelayEarly() throws Exception {
    // Worked numbers with a 30000 ms lifetime: a start 10000 ms ago gives a delay of 20000, so the
    // delay ignores WAKE_UP_DELAY. Expiry uses it: 27000 ms elapsed is not expired, but 28000
    // (30000 - 2000) is. At 31000 ms the delay is negative, about -1000.
    Map<String, String> push = pushData("e1", "ringing");
    long now = System.currentTimeMillis();
    push.put("ringingStartAt", String.valueOf(now - 10000));
    assertEquals(20000, new CallInfo(push).getRingingDelayTimes(), 100);
    push.put("ringingStartAt", String.valueOf(now - (30000 - CallKit.WAKE_UP_DELAY) + 1000));
    assertFalse(new CallInfo(push).isRingingExpired());
    push.put("ringingStartAt", String.valueOf(now - (30000 - CallKit.WAKE_UP_DELAY)));
    assertTrue(new CallInfo(push).isRingingExpired());
    push.put("ringingStartAt", String.valueOf(now - 31000));
    assertTrue(new CallInfo(push).getRingingDelayTimes() < 0);
  }
}
