package com.zenvevia;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * The app's entry for a call event: the work is a CallInfo intent, and the service acts on
 * CallInfo.estimateNextAction.
 */
public class CallIntentService extends IntentService {
  private static final String TAG = "@CallDebug/Service";

  public CallIntentService() {
    super("CallIntentService");
  }

  public static void enqueueWork(Context context, Intent work) {
    context.startService(new Intent(work).setClass(context, CallIntentService.class));
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    CallInfo info = intent == null ? null : CallInfo.fromIntent(intent);
    if (info == null || !info.isValid()) {
      Log.d(TAG, "onHandleIntent: Invalid callInfo");
      return;
    }
    Context context = getApplicationContext();
    String action = info.estimateNextAction(context);
    Log.d(TAG, "onHandleIntent: action=" + action);
    switch (action) {
      case "ringing":
      case "invite":
        if (!info.isRingingExpired()) {
          CallKit.startActivity(info, IncomingCallActivity.class, context);
        }
        break;
      case "start":
        CallKit.startActivity(info, JitsiMeetNavigatorActivity.class, context);
        break;
      case "end":
        // the screen that shows the call ends it in its onNewIntent
        boolean ringing = info.getLocalStatus(context).equals("ringing");
        CallKit.startActivity(info, ringing ? IncomingCallActivity.class : JitsiMeetNavigatorActivity.class, context);
        break;
    }
  }
}
