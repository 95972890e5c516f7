/*
 * Stand-in for the Android support library's LocalBroadcastManager, which no registry here serves.
 * One instance per application; each broadcast reaches the receivers whose filter matches it,
 * on the main thread, as long as they are still registered then.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {

    private static LocalBroadcastManager instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<Registration>();

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private LocalBroadcastManager(Context context) {
        this.context = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Unlike the support library, which keeps its first instance for good, this stub makes a
        // new one whenever the application context differs, dropping all earlier registrations.
        if (instance == null || instance.context != app) {
            instance = new LocalBroadcastManager(app);
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        registrations.add(new Registration(receiver, filter));
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        registrations.removeIf(r -> r.receiver == receiver);
    }

    public synchronized boolean sendBroadcast(Intent intent) {
        List<Registration> matching = new ArrayList<Registration>();
        for (Registration r : registrations) {
            if (r.filter.match(context.getContentResolver(), intent, false, "LocalBroadcastManager") >= 0) {
                matching.add(r);
            }
        }
        if (matching.isEmpty()) {
            return false;
        }
        mainHandler.post(() -> {
            for (Registration r : matching) {
                if (isRegistered(r)) {
                    r.receiver.onReceive(context, intent);
                }
            }
        });
        return true;
    }

    private synchronized boolean isRegistered(Registration registration) {
        return registrations.contains(registration);
    }
}
