package com.dorreto.shvets;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Plays the part of the Android system that Robolectric leaves out (DESIGN.md §6): it builds each
 * service the app starts or binds with Robolectric's service controller, hands it the intent,
 * gives the binder to the connection, and idles the loopers. Nothing more.
 */
@Implements(className = "android.app.ContextImpl")
public class Host extends ShadowContextImpl {

    /**
     * Keyed by service class name, in creation order; an entry lives until destroyUnbound removes
     * it, and running() hands out only these instances.
     */
    private static final Map<String, ServiceController<? extends Service>> services =
            new LinkedHashMap<>();
    /**
     * Each connection maps to the class name it bound; one service may have several connections,
     * and it is kept alive while any remain.
     */
    private static final Map<ServiceConnection, String> connections = new LinkedHashMap<>();
    /**
     * One counter for all services, raised before each start, so the first start id is 1 and ids
     * never repeat within a test.
     */
    private static int startId;
    /**
     * Compared by identity only, to notice that a new test's application has replaced the last
     * one.
     */
    private static Object application;
    private static final Map<String, Integer> lastStartIds = new LinkedHashMap<>();

    @Resetter
    public static void reset() {
        services.clear();
        connections.clear();
        startId = 0;
        lastStartIds.clear();
    }

    @Implementation
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        // A bind in a new test must not find the earlier test's services. An intent without a
        // component is not resolved, so the bind fails with false.
        resetForNewTest();
        final ComponentName name = intent.getComponent();
        if (name == null) {
            return false;
        }
        // Creates the service on first use; onBind runs on every bind, even for a service that is
        // already bound.
        final IBinder binder = service(name, intent).onBind(intent);
        connections.put(connection, name.getClassName());
        // The binder arrives later on the main looper, not inside bindService. An unbind before
        // the looper runs drops the delivery.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (connections.containsKey(connection)) {
                connection.onServiceConnected(name, binder);
            }
        });
        return true;
    }

    @Implementation
    protected void unbindService(ServiceConnection connection) {
        resetForNewTest();
        String name = connections.remove(connection);
        // onUnbind runs only when the last connection to that service goes; destroying it is left
        // to settle.
        if (name != null && ! connections.containsValue(name)) {
            ServiceController<? extends Service> controller = services.get(name);
            if (controller != null) {
                controller.get().onUnbind(new Intent());
            }
        }
    }

    /** Launches an activity the way the launcher does, then lets everything it set off settle. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> activityClass) {
        // The launcher's action and category, so the activity sees the same intent as a launch
        // from the home screen.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), activityClass);
        // setup() takes the activity through to resumed and visible.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        settle();
        return controller;
    }

    /** Delivers started and stopped services and idles the main looper until nothing moves. */
    public static void settle() {
        settle(400);
    }

    public static void settle(long quietMillis) {
        resetForNewTest();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // A hard cap of 30 s real time; past it settle returns without failing, even if things
        // still move.
        long deadline = System.currentTimeMillis() + 30000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline) {
            // Pending looper work counts as movement even if idle() runs it at once.
            boolean moved = ! shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = app.getNextStartedService()) != null) {
                ComponentName name = intent.getComponent();
                if (name != null) {
                    // As in the system, a service that has stopped itself is gone before a later
                    // start reaches it, so that start makes a new one instead of being lost.
                    if (services.containsKey(name.getClassName())
                            && stoppedBySelf(name.getClassName())) {
                        // Destroying first leaves no entry, so service() below builds a fresh
                        // instance for this start.
                        destroyUnbound(name.getClassName());
                    }
                    service(name, intent);
                    // Recorded before the increment; it equals the id passed below. For example,
                    // the first start records 1 and calls startCommand(0, 1).
                    lastStartIds.put(name.getClassName(), startId + 1);
                    services.get(name.getClassName()).withIntent(intent)
                            .startCommand(0, ++startId);
                }
                moved = true;
            }
            // A stopped service that is still bound is kept, as in the system.
            while ((intent = app.getNextStoppedService()) != null) {
                if (intent.getComponent() != null) {
                    destroyUnbound(intent.getComponent().getClassName());
                }
                moved = true;
            }
            // A copy of the keys, because destroyUnbound removes from services inside the loop.
            for (String name : new ArrayList<>(services.keySet())) {
                if (stoppedBySelf(name)
                        && destroyUnbound(name)) {
                    moved = true;
                }
            }
            // Returns only after quietMillis with nothing moving and no IntentService busy; the 10
            // ms sleeps let worker threads run in real time.
            if (moved || intentServiceBusy()) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince >= quietMillis) {
                return;
            } else {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** The running instance of a service, if the host has one. */
    @SuppressWarnings("unchecked")
    public static <S extends Service> S running(Class<S> serviceClass) {
        resetForNewTest();
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        return controller == null ? null : (S) controller.get();
    }

    /** As in the system, stopSelf(startId) with an older id than the last start leaves it running. */
    private static boolean stoppedBySelf(String name) {
        // The caller must know the service is present. Example: after starts 3 and 4, stopSelf(3)
        // keeps it running and stopSelf(4) stops it; a service with no recorded start takes any
        // id.
        ShadowService shadow = shadowOf(services.get(name).get());
        int stopId = shadow.getStopSelfId();
        return shadow.isStoppedBySelf()
                && (stopId == 0 || stopId == lastStartIds.getOrDefault(name, stopId));
    }

    /** An IntentService that was started and has not stopped itself still has work queued. */
    private static boolean intentServiceBusy() {
        // Keeps settle from returning while an IntentService's worker thread still has the intent.
        for (String name : services.keySet()) {
            if (services.get(name).get() instanceof android.app.IntentService
                    && lastStartIds.containsKey(name) && ! stoppedBySelf(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Robolectric calls no @Resetter of a shadow named in @Config, so the services of an earlier
     * test would still be handed out; a new test's application starts the host afresh.
     */
    private static void resetForNewTest() {
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            reset();
        }
    }

    private static boolean destroyUnbound(String name) {
        // Returns false for a bound or missing service, so settle does not count it as movement.
        if (connections.containsValue(name) || ! services.containsKey(name)) {
            return false;
        }
        services.remove(name).destroy();
        return true;
    }

    @SuppressWarnings("unchecked")
    private static Service service(ComponentName name, Intent intent) {
        // An existing service is returned as is; the intent is used only to build a new one.
        ServiceController<? extends Service> controller = services.get(name.getClassName());
        if (controller == null) {
            try {
                Class<? extends Service> serviceClass = (Class<? extends Service>)
                        Class.forName(name.getClassName(), true, Host.class.getClassLoader());
                controller = Robolectric.buildService(serviceClass, intent).create();
            } catch (ClassNotFoundException e) {
                // An unknown service class is a setup error in the test, not a failed start.
                throw new IllegalStateException(e);
            }
            services.put(name.getClassName(), controller);
        }
        return controller.get();
    }
}
