// Stand-in for androidx.localbroadcastmanager, which no registry here serves. Each intent reaches,
// on the main thread, every receiver whose IntentFilter matches it and that is still registered.
package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;
    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<BroadcastReceiver, IntentFilter> receivers = new LinkedHashMap<>();

    private LocalBroadcastManager(Context context) {
        appContext = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Unlike the library, which keeps its first instance for good, this stub makes a new one
        // whenever the application context changes.
        if (instance == null || instance.appContext != app) {
            instance = new LocalBroadcastManager(app);
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.put(receiver, filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        receivers.remove(receiver);
    }

    public boolean sendBroadcast(Intent intent) {
        mainHandler.post(() -> {
            ArrayList<BroadcastReceiver> matching = new ArrayList<>();
            synchronized (this) {
                for (Map.Entry<BroadcastReceiver, IntentFilter> entry : receivers.entrySet()) {
                    if (entry.getValue().match(appContext.getContentResolver(), intent, false, "LocalBroadcastManager") >= 0) {
                        matching.add(entry.getKey());
                    }
                }
            }
            for (BroadcastReceiver receiver : matching) {
                receiver.onReceive(appContext, intent);
            }
        });
        // Always true in this stub; the library returns false when no receiver matches.
        return true;
    }
}
