/*
 * Holds the details of one call and moves them between Android components and the React Native
 * side. Four constructors build it from a Parcel, a React Native ReadableMap, a string map or a
 * JSON object, and each fills in defaults in its own way. toBundle, toIntent and fromIntent carry
 * it under the "CALL_INFO" key. A per-call status string is stored in the "rocketUser" shared
 * preferences, keyed by callId. estimateNextAction compares that stored status with callStatus and
 * from to choose the next step. The ringing helpers measure time in milliseconds against
 * System.currentTimeMillis.
 */
package com.zenvevia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.facebook.react.bridge.ReadableMap;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Parcelable so that whole instances can travel inside Intent extras and Bundles.
 */
public class CallInfo implements Parcelable {
    private static final String TAG = "@CallDebug/Info";

    private String callId;
    private String callType;
    private String callStatus;
    private String displayName;
    private String localDisplayName;
    private String subject;
    private String avatar;
    private String localAvatar;
    private String url;
    private Boolean group;
    private Boolean audioOnly;
    /**
     * Every constructor resets this to true, and only the JSON and Parcel constructors overwrite
     * it.
     */
    private Boolean incoming = true;
    private Boolean canEnableVideo;
    private long ringingStartAt;
    private long ringingLifetime;
    //activity status
    private String activityStatus = "";
    /**
     * Only the ReadableMap constructor sets "fromNative", and estimateNextAction checks for that
     * value. activityStatus is set only by the Parcel constructor or its setter, so the other
     * constructors leave it at "".
     */
    private String from = "";


    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field on one side only shifts every later value on the other side.
     */
    protected CallInfo(Parcel in) {
        this.group = false;
        this.audioOnly = false;
        this.canEnableVideo = false;
        this.incoming = true;
        this.callId = in.readString();
        this.callType = in.readString();
        this.callStatus = in.readString();
        this.from = in.readString();
        this.activityStatus = in.readString();
        this.displayName = in.readString();
        this.localDisplayName = in.readString();
        this.subject = in.readString();
        this.avatar = in.readString();
        this.localAvatar = in.readString();
        this.ringingStartAt = in.readLong();
        this.ringingLifetime = in.readLong();
        this.url = in.readString();
        // Booleans travel as ints, so only 1 reads back as true.
        this.group = in.readInt() == 1;
        this.audioOnly = in.readInt() == 1;
        this.canEnableVideo = in.readInt() == 1;
        this.incoming = in.readInt() == 1;
    }

    /**
     * Unlike the Map constructor, a missing audioOnly or canEnableVideo key here gives true rather
     * than false, and from is always "fromNative".
     */
    public CallInfo(ReadableMap map) {
        this.group = false;
        this.audioOnly = false;
        this.canEnableVideo = false;
        this.incoming = true;
        this.callId = map.getString("callId");
        this.callType = map.getString("callType");
        this.callStatus = map.getString("callStatus");
        this.from = "fromNative";
        this.displayName = map.getString("displayName");
        this.localDisplayName = map.getString("localDisplayName");
        this.subject = map.getString("subject");
        this.avatar = map.getString("avatar");
        this.localAvatar = map.getString("localAvatar");
        // JS numbers arrive as doubles. The cast to long drops any fraction, so 1500.9 becomes
        // 1500. A missing key leaves 0.
        if (map.hasKey("ringingStartAt")) {
            this.ringingStartAt = (long) map.getDouble("ringingStartAt");
        }
        if (map.hasKey("ringingLifetime")) {
            this.ringingLifetime = (long) map.getDouble("ringingLifetime");
        }
        this.url = map.getString("url");
        this.group = map.getBoolean("group");
        if (map.hasKey("audioOnly")) {
            this.audioOnly = map.getBoolean("audioOnly");
        } else {
            this.audioOnly = true;
        }
        if (map.hasKey("canEnableVideo")) {
            this.canEnableVideo = map.getBoolean("canEnableVideo");
        } else {
            this.canEnableVideo = true;
        }
    }

    /**
     * Every value arrives as a string. Long.parseLong throws NumberFormatException when
     * ringingStartAt or ringingLifetime is absent (null) or not an integer, for example "1500.5".
     */
    public CallInfo(Map<String, String> data) {
        this.group = false;
        this.audioOnly = false;
        this.canEnableVideo = false;
        this.incoming = true;
        this.callId = data.get("callId");
        this.callType = data.get("callType");
        this.callStatus = data.get("callStatus");
        this.displayName = data.get("displayName");
        this.localDisplayName = data.get("localDisplayName");
        this.from = "";
        this.subject = data.get("subject");
        this.avatar = data.get("avatar");
        this.localAvatar = data.get("localAvatar");
        this.ringingStartAt = Long.parseLong(data.get("ringingStartAt"));
        this.ringingLifetime = Long.parseLong(data.get("ringingLifetime"));
        this.url = data.get("url");
        // Only the exact lowercase "true" counts as true, so "True", "1" or a missing key all give
        // false.
        this.group = "true".equals(data.get("group"));
        this.audioOnly = "true".equals(data.get("audioOnly"));
        this.canEnableVideo = "true".equals(data.get("canEnableVideo"));
    }

    /**
     * Keys are read in order, and the first missing or mistyped key throws a JSONException, which
     * is caught and printed. Every field read after that point keeps its default: null strings, 0
     * times, false flags and incoming true. For example, a missing "subject" still sets url,
     * callId, callType and callStatus, but leaves avatar, displayName and the other later fields
     * unset.
     */
    public CallInfo(JSONObject data) {
        this.group = false;
        this.audioOnly = false;
        this.canEnableVideo = false;
        this.incoming = true;
        try {
            this.url = data.getString("url");
            this.callId = data.getString("callId");
            this.callType = data.getString("callType");
            this.callStatus = data.getString("callStatus");
            this.from = "";
            this.subject = data.getString("subject");
            this.avatar = data.getString("avatar");
            this.localAvatar = data.getString("localAvatar");
            this.incoming = data.getBoolean("incoming");
            this.displayName = data.getString("displayName");
            this.ringingStartAt = data.getLong("ringingStartAt");
            this.ringingLifetime = data.getLong("ringingLifetime");
            this.localDisplayName = data.getString("localDisplayName");
            this.audioOnly = data.getBoolean("audioOnly");
            this.canEnableVideo = data.getBoolean("canEnableVideo");
            this.group = data.getBoolean("group");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.callId);
        dest.writeString(this.callType);
        dest.writeString(this.callStatus);
        dest.writeString(this.from);
        dest.writeString(this.activityStatus);
        dest.writeString(this.displayName);
        dest.writeString(this.localDisplayName);
        dest.writeString(this.subject);
        dest.writeString(this.avatar);
        dest.writeString(this.localAvatar);
        dest.writeLong(this.ringingStartAt);
        dest.writeLong(this.ringingLifetime);
        dest.writeString(this.url);
        dest.writeInt(this.group ? 1 : 0);
        dest.writeInt(this.audioOnly ? 1 : 0);
        dest.writeInt(this.canEnableVideo ? 1 : 0);
        dest.writeInt(this.incoming ? 1 : 0);
    }

    /**
     * Returns 0 because no field carries a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by Parcelable; getParcelableExtra uses it to rebuild instances through the Parcel
     * constructor.
     */
    public static final Creator<CallInfo> CREATOR = new Creator<CallInfo>() {
        @Override
        public CallInfo createFromParcel(Parcel in) {
            return new CallInfo(in);
        }

        @Override
        public CallInfo[] newArray(int size) {
            return new CallInfo[size];
        }
    };

    /**
     * Returns "" when no status has been stored for this callId, and estimateNextAction treats ""
     * as "not seen locally".
     */
    public String getLocalStatus(Context context) {
        SharedPreferences rocketUserPrefs = context.getSharedPreferences("rocketUser", Context.MODE_PRIVATE);
        return rocketUserPrefs.getString(this.callId, "");
    }

    /**
     * A null status is ignored, leaving any stored value in place. commit() writes synchronously,
     * so a later getLocalStatus call sees the new value at once.
     */
    public void setLocalStatus(String status, Context context) {
        if (status != null) {
            SharedPreferences rocketUserPrefs = context.getSharedPreferences("rocketUser", Context.MODE_PRIVATE);
            rocketUserPrefs.edit().putString(this.callId, status).commit();
        }
    }

    /**
     * The Intent has no action or target, so the caller must set them before sending it.
     */
    public Intent toIntent() {
        return new Intent().putExtras(this.toBundle());
    }

    /**
     * Returns null, after logging, when the Intent has no "CALL_INFO" extra, so callers must check
     * the result.
     */
    public static CallInfo fromIntent(Intent intent) {
        CallInfo info = intent.getParcelableExtra("CALL_INFO");
        if (info == null) {
            Log.e(TAG, "Invalid call info");
        }
        return info;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("CALL_INFO", this);
        return bundle;
    }

    /**
     * Compares callIds without regard to case and returns false for a null argument. The
     * argument's callId must not be null, because equalsIgnoreCase is called on it.
     */
    public Boolean isTheSameCall(CallInfo callInfo) {
        if (callInfo == null) {
            return false;
        }
        return callInfo.getCallId().equalsIgnoreCase(this.callId);
    }

    /**
     * Rules are tried in order and the first match wins, so callStatus must not be null. For
     * example, callStatus "start" with stored "ringing" returns "end" even when from is
     * "fromNative". callStatus "end" with nothing stored returns "nothing".
     */
    public String estimateNextAction(Context context) {
        String localStatus = this.getLocalStatus(context);
        Log.d(TAG, this.toString() + " ,localStatus: " + localStatus);

        if (callStatus.equals("ringing") && localStatus.equals("")) {
            return "ringing"; // show incoming call
        }
        if (callStatus.equals("invite") && localStatus.equals("")) {
            return "invite"; // show incoming call
        }
        if (callStatus.equals("start") && localStatus.equals("invite")) {
            return "start"; // remember call status & start connect
        }
        if (callStatus.equals("start") && localStatus.equals("ringing")) {
            return "end";
        }

        // Reached only when the stored status is neither "invite" nor "ringing", as when a native
        // start comes in for a call with no stored status.
        if (callStatus.equals("start") && this.from.equals("fromNative")) {
            return "start"; // start connect to meeting
        }
        // An end is acted on only for a call that was seen locally and has not already been marked
        // "end".
        if (callStatus.equals("end") && !localStatus.equals("end") && !localStatus.equals("")) {
            return "end"; // end connect to meeting
        }

        return "nothing";
    }

    /**
     * Checks only these five fields; callType, url and the timing values may still be unset.
     */
    public Boolean isValid() {
        return this.callId != null
                && this.callStatus != null
                && this.subject != null
                && this.displayName != null
                && this.avatar != null;
    }

    public Boolean isRingingExpired() {
        // For example, with ringingStartAt 1000 and ringingLifetime 30000, the call counts as
        // expired once now reaches 31000 minus CallKit.WAKE_UP_DELAY.
        return (System.currentTimeMillis() >= this.ringingStartAt + this.ringingLifetime - CallKit.WAKE_UP_DELAY);
    }

    /**
     * Gives the milliseconds of ringing left. With start 1000, lifetime 30000 and now 11000 it
     * returns 20000, and at now 41000 it returns -10000. Because of Math.abs, a start time in the
     * future also counts as time already elapsed.
     */
    public long getRingingDelayTimes() {
        return this.ringingLifetime - Math.abs(System.currentTimeMillis() - this.ringingStartAt);
    }

    @Override
    public String toString() {
        // Includes only the id and the two status fields, which is what estimateNextAction logs.
        return "CallInfo(callId=" + callId + ", callStatus=" + callStatus + ", activityStatus: " + activityStatus + ")";
    }

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public String getCallStatus() {
        return callStatus;
    }

    public void setCallStatus(String callStatus) {
        this.callStatus = callStatus;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Boolean getGroup() {
        return group;
    }

    public void setGroup(Boolean group) {
        this.group = group;
    }

    public String getCallType() {
        return callType;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public Boolean getAudioOnly() {
        return audioOnly;
    }

    public void setAudioOnly(Boolean audioOnly) {
        this.audioOnly = audioOnly;
    }

    public String getLocalDisplayName() {
        return localDisplayName;
    }

    public void setLocalDisplayName(String localDisplayName) {
        this.localDisplayName = localDisplayName;
    }

    public String getLocalAvatar() {
        return localAvatar;
    }

    public void setLocalAvatar(String localAvatar) {
        this.localAvatar = localAvatar;
    }

    /**
     * Mirrors audioOnly, so an audio-only call reports its video as muted.
     */
    public Boolean getVideoMuted()  {
        return this.audioOnly;
    }

    public Boolean getCanEnableVideo() {
        return canEnableVideo;
    }

    /**
     * Always false; no field tracks the audio state.
     */
    public Boolean getAudioMuted()  {
        return false;
    }


    public Boolean getIncoming()  {
        return this.incoming;
    }

    public void setIncoming(Boolean incoming) {
        this.incoming = incoming;
    }

    public String getActivityStatus() {
        return activityStatus;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setActivityStatus(String activityStatus) {
        this.activityStatus = activityStatus;
    }
}
