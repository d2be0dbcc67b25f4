package com.dorreto.shvets;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Foreground service that writes the map registered with AudioCacheService.putCache under FILENAME
 * to that file in the app's files directory, on a worker thread, and broadcasts SAVED, ERROR or,
 * once the service is being destroyed, CANCELLED.
 */
public class AudioCacheSaver extends Service {

    // AudioCacheService's download notification has its own id
    private static final int NOTIFICATION_ID = 0x0CA5E001;

    private ExecutorService executor;
    private Handler handler;
    /**
     * This count is used only on the main thread, as in AudioCacheLoader.
     */
    private int pendingSaves;
    /**
     * This flag is volatile because it is written on the main thread and read on the worker.
     */
    private volatile boolean cancelled;

    /**
     * The ongoing notification of the cache's foreground helpers, on the channel that
     * AudioCacheService, which starts them, creates.
     */
    static Notification createNotification(Context context) {
        // Only-alert-once keeps repeated startForeground calls with the same id from alerting
        // again.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A single worker runs saves one at a time, in start order.
        executor = Executors.newSingleThreadExecutor();
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started with startForegroundService, so it goes to the foreground on every start
        startForeground(NOTIFICATION_ID, createNotification(this));

        final String filename = intent.getStringExtra("com.example.player.extra.FILENAME");

        // Each start is counted before it is queued, and only the last save to finish stops the
        // service.
        pendingSaves++;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                save(filename);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        pendingSaves--;
                        if (pendingSaves == 0) {
                            // The foreground state and its notification are dropped only when no
                            // save is pending.
                            stopForeground(true);
                            stopSelf();
                        }
                    }
                });
            }
        });

        return START_NOT_STICKY;
    }

    // Saves still queued run after this and report CANCELLED.
    @Override
    public void onDestroy() {
        // The flag is set before shutdown, so queued saves see it and report CANCELLED.
        cancelled = true;
        executor.shutdown();
        super.onDestroy();
    }

    private void save(String filename) {
        if (cancelled) {
            send("com.example.player.AudioCacheSaver.broadcast.CANCELLED", filename);
            return;
        }

        // The map must be registered under the same filename; if there is none, ERROR is sent.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map == null) {
            send("com.example.player.AudioCacheSaver.broadcast.ERROR", filename);
            return;
        }

        try {
            // The file is replaced through a temporary file, so a failed save leaves the old one
            // whole.
            map.writeTo(getFileStreamPath(filename));
            send("com.example.player.AudioCacheSaver.broadcast.SAVED", filename);
        }
        catch (IOException | JSONException | IllegalArgumentException e) {
            send("com.example.player.AudioCacheSaver.broadcast.ERROR", filename);
        }
    }

    private void send(String action, String filename) {
        Intent intent = new Intent(action);
        // As in the loader, receivers' filters must list CATEGORY_DEFAULT to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is echoed, and no MERGE_AND_DELETE is sent.
        intent.putExtra("com.example.player.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
