/*
 * Stand-in for the support library's LocalBroadcastManager: broadcasts that stay inside the
 * process. Receivers are matched with IntentFilter.match and called on the main thread.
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

    /** One registration of a receiver; dead once unregistered, so queued deliveries skip it. */
    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;
        boolean dead;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private final Context appContext;

    private final Handler mainHandler;

    private final List<Registration> registrations = new ArrayList<>();

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * One manager per application context; a new application context (as each test run makes)
     * gets a new manager, so no receiver of an earlier one hears it.
     */
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        // The support library keeps its first instance for the whole process instead of replacing
        // it.
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (registrations) {
            registrations.add(new Registration(receiver, filter));
        }
    }

    /** Drops every registration of the receiver, including deliveries already queued for it. */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (registrations) {
            for (int i = registrations.size() - 1; i >= 0; i--) {
                Registration registration = registrations.get(i);
                if (registration.receiver == receiver) {
                    registration.dead = true;
                    registrations.remove(i);
                }
            }
        }
    }

    /**
     * Queues the intent for every receiver with a matching filter (action, type, data and
     * categories) and returns whether there was one. Each receiver gets the intent once.
     */
    public boolean sendBroadcast(Intent intent) {
        final String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
        final List<Registration> targets = new ArrayList<>();

        synchronized (registrations) {
            for (Registration registration : registrations) {
                // The support library delivers once per matching registration, so a receiver
                // registered twice can get it twice. Here it gets it once.
                if (containsReceiver(targets, registration.receiver)) {
                    continue;
                }
                int match = registration.filter.match(intent.getAction(), type, intent.getScheme(),
                        intent.getData(), intent.getCategories(), "LocalBroadcastManager");
                if (match >= 0) {
                    targets.add(registration);
                }
            }
        }

        if (targets.isEmpty()) {
            return false;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Registration registration : targets) {
                    boolean dead;
                    synchronized (registrations) {
                        dead = registration.dead;
                    }
                    if (!dead) {
                        registration.receiver.onReceive(appContext, intent);
                    }
                }
            }
        });

        return true;
    }

    private static boolean containsReceiver(List<Registration> targets, BroadcastReceiver receiver) {
        for (Registration target : targets) {
            if (target.receiver == receiver) {
                return true;
            }
        }
        return false;
    }
}
