// Stand-in for the Jitsi Meet SDK's JitsiMeetActivity: the conference engine can't be had here.
// onCreate calls initialize(); join(options) keeps the options and, as the SDK does once the
// conference is up, sends CONFERENCE_WILL_JOIN then CONFERENCE_JOINED; CONFERENCE_TERMINATED
// finishes the screen.
package org.jitsi.meet.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class JitsiMeetActivity extends AppCompatActivity {
    private JitsiMeetConferenceOptions joinedOptions;
    private final BroadcastReceiver terminatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(this).registerReceiver(terminatedReceiver,
                new IntentFilter(BroadcastEvent.Type.CONFERENCE_TERMINATED.getAction()));
        initialize();
    }

    protected void initialize() {
    }

    public void join(JitsiMeetConferenceOptions options) {
        joinedOptions = options;
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.sendBroadcast(new Intent(BroadcastEvent.Type.CONFERENCE_WILL_JOIN.getAction()).putExtra("url", options.getRoom()));
        manager.sendBroadcast(new Intent(BroadcastEvent.Type.CONFERENCE_JOINED.getAction()).putExtra("url", options.getRoom()));
    }

    public JitsiMeetConferenceOptions getJoinedOptions() {
        return joinedOptions;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(terminatedReceiver);
        super.onDestroy();
    }
}
