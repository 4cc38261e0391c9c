/*
 * Shows a full-screen incoming-call screen over the lock screen, rings and vibrates according to
 * the ringer mode, and animates three ripples once the caller's avatar has loaded. onCreate reads
 * a CallInfo from the launching intent, marks it "ringing" and enqueues an "INCOMING_CALL_SHOW"
 * status to CallIntentService. screenStatus keeps that value until the user accepts or rejects,
 * and it gates every path that ends the call. Accept, reject, back, the ringing timeout and an
 * "end" action from a new intent all lead to finish. onDestroy then marks the call "end" if no
 * choice was made and reports "INCOMING_CALL_HIDE", while onStop silences sound and vibration and
 * drops the timeout.
 */
package com.zenvevia;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class IncomingCallActivity extends AppCompatActivity {
  private static final String TAG = "@CallDebug/IncomingCall";
  private ImageButton mAnswerBtn, mDeclineBtn;
  private CircularImageView mAvatarImg;
  private View mFirstRipple;
  private View mSecondRipple;
  private View mThirdRipple;
  private CallInfo callInfo = null;
  /**
   * Becomes "accept" or "reject" once the user chooses. Accept, reject, the timeout and onDestroy
   * act only while it still reads "INCOMING_CALL_SHOW", so the local status is written once per
   * outcome.
   */
  private String screenStatus = "";
  private Ringtone ringtone = null;
  private Vibrator mVibrator = null;
  /**
   * Both flags stay false unless onCreate finds a known ringer mode, so with no AudioManager
   * neither sound nor vibration starts.
   */
  private Boolean enableRingtone = false;
  private Boolean enableVibrate = false;
  private Handler mHandler = new Handler();
  /**
   * Posted in onCreate with callInfo's ringing delay and removed in onStop, so a screen that has
   * gone to the background is not ended by it.
   */
  private Runnable mRingingTimeout = new Runnable() {
    public void run() {
      if (screenStatus.equalsIgnoreCase("INCOMING_CALL_SHOW")) {
        callInfo.setLocalStatus("end", getApplicationContext());
        // call was not answered in time
        finish();
      }
    }
  };

  private void bindViews() {
    mAnswerBtn = findViewById(R.id.answerButton);
    mDeclineBtn = findViewById(R.id.declineButton);
    mAvatarImg = findViewById(R.id.avatarImg);
    mFirstRipple = findViewById(R.id.firstRipple);
    mSecondRipple = findViewById(R.id.secondRipple);
    mThirdRipple = findViewById(R.id.thirdRipple);
  }

  /**
   * Called only from the avatar load's success callback. The three ripples start 500 ms apart: the
   * first at once, the second at 500 ms, the third at 1000 ms.
   */
  private void initAnimation() {
    //Load zoom animation
    final Animation anim = AnimationUtils.loadAnimation(this, R.anim.zoom);
    final Animation anim2 = AnimationUtils.loadAnimation(this, R.anim.zoom);
    final Animation anim3 = AnimationUtils.loadAnimation(this, R.anim.zoom);

    //Start animation
    mFirstRipple.startAnimation(anim);
    anim.setAnimationListener(new RippleListener(mFirstRipple));
    // make sweet animation
    new Handler().postDelayed(new Runnable() {
      public void run() {
        mSecondRipple.startAnimation(anim2);
        anim2.setAnimationListener(new RippleListener(mSecondRipple));
        new Handler().postDelayed(new Runnable() {
          public void run() {
            mThirdRipple.startAnimation(anim3);
            anim3.setAnimationListener(new RippleListener(mThirdRipple));
          }
        }, 500);
      }
    }, 500);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Immersive flags hide the status and navigation bars while the call rings.
    int uiOptions =
      View.SYSTEM_UI_FLAG_IMMERSIVE
        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
      | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
      | View.SYSTEM_UI_FLAG_FULLSCREEN;
    getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    // Lets the window show over the keyguard, wake the display and keep it on while ringing.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
      | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
      | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
      | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
      | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
    setContentView(R.layout.incoming);
    bindViews();
    // Set before any status is reported, so the guards in accept, reject and the timeout are armed
    // from the start.
    screenStatus = "INCOMING_CALL_SHOW";
    callInfo = CallInfo.fromIntent(getIntent());
    callInfo.setLocalStatus("ringing", getApplicationContext());
    broadcastScreenStatus("INCOMING_CALL_SHOW");
    // Any exception while filling the views or starting the avatar load is only printed, and
    // ringing still starts below.
    try {
      TextView displayName = findViewById(R.id.displayName);
      displayName.setText(callInfo.getDisplayName());

      TextView incomingStatus = findViewById(R.id.incomingStatus);
      incomingStatus.setText(callInfo.getSubject());

      Callback callback = new Callback() {
        @Override
        public void onSuccess() {
          // make animation here
          initAnimation();
        }
        @Override
        public void onError() {
          // avatar load failures are ignored
        }
      };
      // The load is asynchronous; on error no ripples are shown.
      Picasso.with(IncomingCallActivity.this)
        .load(callInfo.getAvatar())
        .into(mAvatarImg, callback);
    } catch (Exception e) {
      e.printStackTrace();
    }
    AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    if (am != null) {
      // Silent disables both outputs, vibrate enables only vibration, and normal enables both. Any
      // other mode keeps the false defaults.
      switch (am.getRingerMode()) {
        case AudioManager.RINGER_MODE_SILENT:
          enableRingtone = false;
          enableVibrate = false;
          break;
        case AudioManager.RINGER_MODE_VIBRATE:
          enableVibrate = true;
          enableRingtone = false;
          break;
        case AudioManager.RINGER_MODE_NORMAL:
          enableRingtone = true;
          enableVibrate = true;
          break;
      }
    }

    // Each start method returns at once when its flag is false.
    startVibrate();
    startRingTone();
    // end the call automatically if it is not answered in time
    mHandler.postDelayed(mRingingTimeout, callInfo.getRingingDelayTimes());
    //Decline call
    mDeclineBtn.setOnClickListener(v -> onRejectCall());

    //Answer call
    mAnswerBtn.setOnClickListener(v -> onAcceptCall());
  }

  /**
   * Only an "end" action for the same call closes the screen; onDestroy then records the end.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    CallInfo updateInfo = CallInfo.fromIntent(intent);
    if (updateInfo == null || !updateInfo.isValid()) {
      Log.d(TAG, "onNewIntent: Invalid updateInfo");
      return;
    }
    if (!callInfo.isTheSameCall(updateInfo)) {
      Log.d(TAG, "onNewIntent: Not the same callId");
      return;
    }
    String action = updateInfo.estimateNextAction(getApplicationContext());
    Log.d(TAG, "onNewIntent: action=" + action);
    if (action.equals("end")) {
      // end here just comply the action
      finish();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Reached without a choice, for example after the timeout or an "end" intent, so the call is
    // marked ended here.
    if (screenStatus.equalsIgnoreCase("INCOMING_CALL_SHOW")) {
      callInfo.setLocalStatus("end", getApplicationContext());
    }
    broadcastScreenStatus("INCOMING_CALL_HIDE");
  }

  @Override
  protected void onStop() {
    super.onStop();
    stopRingTone();
    stopVibrate();
    mHandler.removeCallbacks(mRingingTimeout);
  }

  /**
   * Back acts as a decline, so the screen cannot be dismissed without recording an outcome.
   */
  @Override
  public void onBackPressed() {
    onRejectCall();
  }

  private void startRingTone() {
    if (!enableRingtone) return;
    // Plays the device's default ringtone; stopRingTone stops it and clears the reference.
    Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
    ringtone = RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);
    ringtone.play();
  }
  private void stopRingTone() {
    if (ringtone != null) {
      ringtone.stop();
      ringtone = null;
    }
  }
  private void startVibrate() {
    if (!enableVibrate) return;
    // Off/on timings in ms: wait 0, vibrate 1000, pause 2000, vibrate 1000, pause 2000. Repeat
    // index 0 loops the whole pattern until cancel().
    long[] pattern = {0, 1000, 2000, 1000, 2000};
    mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    if (mVibrator.hasVibrator()) {
      // API 26 and later take a VibrationEffect waveform; older versions use the array overload
      // with the same repeat index.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        mVibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
      } else {
        mVibrator.vibrate(pattern, 0);
      }
    }
  }
  private void stopVibrate() {
    if (mVibrator != null) {
      mVibrator.cancel();
      mVibrator = null;
    }
  }
  /**
   * Skips the request when the status equals the one already stored. After accept sends
   * "INCOMING_CALL_HIDE", the same status from onDestroy is not enqueued again.
   */
  private void broadcastScreenStatus(String status) {
    if (callInfo == null) {
      Log.d(TAG, "broadcastScreenStatus: Invalid call Info");
      return;
    }
    if (status.equals(callInfo.getActivityStatus())) return;
    callInfo.setActivityStatus(status);
    CallIntentService.enqueueWork(getApplicationContext(), callInfo.toIntent());
  }
  /**
   * Marks the call "start", hides this screen and opens the conference activity with the same call
   * info.
   */
  private void onAcceptCall() {
    if (screenStatus.equalsIgnoreCase("INCOMING_CALL_SHOW")) {
      Log.d(TAG, "onAcceptCall");
      screenStatus = "accept";
      callInfo.setLocalStatus("start", getApplicationContext());
      broadcastScreenStatus("INCOMING_CALL_HIDE");
      CallKit.startActivity(callInfo, JitsiMeetNavigatorActivity.class, getApplicationContext());
      finish();
    }
  }
  /**
   * Unlike accept, also reports "reject" to CallKit for this call id.
   */
  private void onRejectCall() {
    if (screenStatus.equalsIgnoreCase("INCOMING_CALL_SHOW")) {
      Log.d(TAG, "onRejectCall");
      screenStatus = "reject";
      callInfo.setLocalStatus("end", getApplicationContext());
      broadcastScreenStatus("INCOMING_CALL_HIDE");
      CallKit.reportCallStatus(callInfo.getCallId(), "reject", getApplicationContext());
      finish();
    }
  }
}
