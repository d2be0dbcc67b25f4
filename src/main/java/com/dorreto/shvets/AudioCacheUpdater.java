/*
 * Writes a finished download into a list's cache file, whether or not that list is open. Each
 * SET_DOWNLOADED start queues one update on a single worker thread, and any other action only lets
 * the service stop if nothing is queued. The update holds AudioCacheMap.FILE_LOCK while choosing,
 * changing and writing the map, so no other file access falls in between. A main-thread counter
 * keeps the service and its foreground notification up until every queued update has posted back.
 */
package com.dorreto.shvets;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Foreground service that records a finished download in another list's cache file. For
 * SET_DOWNLOADED it marks KEY cached at PATH in the map of AUDIO_CACHE_FILENAME (the registered one,
 * else the one in the file, else a new one), saves that file on a worker thread and broadcasts
 * SAVED with the autoplay extras passed through, ERROR or, once the service is being destroyed,
 * CANCELLED.
 */
public class AudioCacheUpdater extends Service {

    /**
     * Differs from AudioCacheSaver's id, though both services show the same notification content.
     */
    private static final int NOTIFICATION_ID = 0x0CA5E002;

    private ExecutorService executor;
    private Handler handler;
    /**
     * Updates queued but not finished; changed only on the main thread.
     */
    private int pendingUpdates;
    private volatile boolean cancelled;

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * intent is final because the worker reads its extras later.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // started with startForegroundService, so it goes to the foreground on every start
        startForeground(NOTIFICATION_ID, AudioCacheSaver.createNotification(this));

        // Any other action, or none, has still gone to the foreground above, so it must stop again
        // at once when idle.
        if ("com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            pendingUpdates++;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    setDownloaded(intent);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            pendingUpdates--;
                            stopIfIdle();
                        }
                    });
                }
            });
        }
        else {
            stopIfIdle();
        }

        return START_NOT_STICKY;
    }

    /**
     * Runs on the main thread only; stopForeground(true) also removes the notification before the
     * service stops.
     */
    private void stopIfIdle() {
        if (pendingUpdates == 0) {
            stopForeground(true);
            stopSelf();
        }
    }

    // Updates still queued run after this and report CANCELLED.
    @Override
    public void onDestroy() {
        cancelled = true;
        executor.shutdown();
        super.onDestroy();
    }

    private void setDownloaded(Intent intent) {
        String filename = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.player.extra.KEY");
        String path = intent.getStringExtra("com.example.player.extra.PATH");

        // Checked before touching the file, so an update run after onDestroy leaves the file as it
        // was.
        if (cancelled) {
            sendResult("com.example.player.AudioCacheUpdater.broadcast.CANCELLED", key);
            return;
        }

        try {
            // Holding FILE_LOCK from the read through the write stops another writer from saving
            // in between and losing this change; readFrom and writeTo take the same lock again,
            // which Java monitors allow because they are reentrant.
            synchronized (AudioCacheMap.FILE_LOCK) {
                File file = getFileStreamPath(filename);
                // A registered map is updated in place, so whoever holds it sees the new entry,
                // and writing it saves its other entries too.
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    // With no registered map and no file, a new map holding only this key is
                    // written, which creates the file.
                    map = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(null);
                }

                map.setPath(key, path);
                map.setCached(key, true);
                // Status goes last: setStatus calls the map's status listener on a change, on this
                // worker thread, and by then the path and cached flag are already set.
                map.setStatus(key, CacheItem.Status.DOWNLOADED);

                map.writeTo(file);
            }
        }
        catch (IOException | JSONException | IllegalArgumentException e) {
            // writeTo renames a temporary file over the target, so a failure here leaves the old
            // file whole; the broadcast carries only the key.
            sendResult("com.example.player.AudioCacheUpdater.broadcast.ERROR", key);
            return;
        }

        // SAVED carries the key and path but not the filename, and passes AUTOPLAY (default false)
        // through for the receiver.
        Intent saved = new Intent("com.example.player.AudioCacheUpdater.broadcast.SAVED");
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra("com.example.player.extra.KEY", key);
        saved.putExtra("com.example.player.extra.PATH", path);
        saved.putExtra("com.example.player.extra.AUTOPLAY",
                intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false));
        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
        // Added only when present, so otherwise the receiver's getParcelableExtra returns null.
        if (autoplayIntent != null) {
            saved.putExtra("com.example.player.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(saved);
    }

    /**
     * CANCELLED and ERROR carry only the key.
     */
    private void sendResult(String action, String key) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
