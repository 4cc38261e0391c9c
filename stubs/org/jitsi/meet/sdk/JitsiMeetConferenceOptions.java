// Stand-in for the Jitsi Meet SDK's JitsiMeetConferenceOptions: what join() is given.
package org.jitsi.meet.sdk;

import android.os.Bundle;

public class JitsiMeetConferenceOptions {
    private String room;
    private String subject;
    private boolean videoMuted;
    private boolean audioMuted;
    private boolean audioOnly;
    private JitsiMeetUserInfo userInfo;
    private final Bundle featureFlags = new Bundle();

    public String getRoom() {
        return room;
    }

    public String getSubject() {
        return subject;
    }

    public boolean getVideoMuted() {
        return videoMuted;
    }

    public JitsiMeetUserInfo getUserInfo() {
        return userInfo;
    }

    public Bundle getFeatureFlags() {
        return featureFlags;
    }

    public static class Builder {
        private final JitsiMeetConferenceOptions options = new JitsiMeetConferenceOptions();

        public Builder setRoom(String room) {
            options.room = room;
            return this;
        }

        public Builder setSubject(String subject) {
            options.subject = subject;
            return this;
        }

        public Builder setVideoMuted(boolean videoMuted) {
            options.videoMuted = videoMuted;
            return this;
        }

        public Builder setAudioMuted(boolean audioMuted) {
            options.audioMuted = audioMuted;
            return this;
        }

        public Builder setAudioOnly(boolean audioOnly) {
            options.audioOnly = audioOnly;
            return this;
        }

        public Builder setUserInfo(JitsiMeetUserInfo userInfo) {
            options.userInfo = userInfo;
            return this;
        }

        public Builder setFeatureFlag(String flag, boolean value) {
            options.featureFlags.putBoolean(flag, value);
            return this;
        }

        /**
         * This gives back the builder's own instance, so setters called after build() change
         * options already built; the SDK's build() makes a new options object on each call.
         */
        public JitsiMeetConferenceOptions build() {
            return options;
        }
    }
}
