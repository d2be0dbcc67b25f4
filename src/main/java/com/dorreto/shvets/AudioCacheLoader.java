/*
 * Loads cache files off the main thread. Each start queues one load on a single worker thread, so
 * loads run one at a time, in start order. The worker reads the file with AudioCacheMap.readFrom
 * and reports by local broadcast. A counter kept on the main thread stops the service once every
 * queued load has posted back. Every broadcast echoes both extras.
 */
package com.dorreto.shvets;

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
 * Started service that reads a cache file (FILENAME, in the app's files directory) on a worker
 * thread, registers the map with AudioCacheService.putCache and broadcasts LOADED, FILE_NOT_FOUND,
 * ERROR or, once the service is being destroyed, CANCELLED.
 */
public class AudioCacheLoader extends Service {

    private ExecutorService executor;
    private Handler handler;
    /**
     * Loads started but not yet finished; changed only on the main thread, in onStartCommand and
     * in the posted runnables, so it needs no lock.
     */
    private int pendingLoads;
    /**
     * Set on the main thread in onDestroy and read on the worker, hence volatile.
     */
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

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
        // Defaults to false; the load never reads it and only sends it back so the receiver can
        // tell what to do with the map.
        final boolean mergeAndDelete = intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false);

        // Counted on the main thread before queueing; for example two starts give 2, the first
        // finish leaves 1 and only the second reaches 0 and stops the service.
        pendingLoads++;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                load(filename, mergeAndDelete);
                // The decrement is posted back so pendingLoads is changed only on the main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        pendingLoads--;
                        if (pendingLoads == 0) {
                            stopSelf();
                        }
                    }
                });
            }
        });

        // Not restarted after the process is killed, so a lost load is not retried.
        return START_NOT_STICKY;
    }

    // Loads still queued run after this and report CANCELLED.
    @Override
    public void onDestroy() {
        cancelled = true;
        // shutdown, not shutdownNow, so no read is interrupted and every queued filename still
        // gets a broadcast.
        executor.shutdown();
        super.onDestroy();
    }

    private void load(String filename, boolean mergeAndDelete) {
        if (cancelled) {
            send("com.example.player.AudioCacheLoader.broadcast.CANCELLED", filename, mergeAndDelete);
            return;
        }

        // The name is resolved inside the app's private files directory; a missing file is its own
        // outcome, not an ERROR.
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            send("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND", filename, mergeAndDelete);
            return;
        }

        try {
            AudioCacheMap map = AudioCacheMap.readFrom(file);
            // Checked again after the read, which may be slow, so a map read during teardown is
            // never registered.
            if (cancelled) {
                send("com.example.player.AudioCacheLoader.broadcast.CANCELLED", filename, mergeAndDelete);
            }
            else {
                // registered before LOADED goes out, so its receiver finds it with getCache
                AudioCacheService.putCache(filename, map);
                send("com.example.player.AudioCacheLoader.broadcast.LOADED", filename, mergeAndDelete);
            }
        }
        catch (IOException | JSONException | IllegalArgumentException e) {
            // An unreadable file, malformed JSON or an unknown status name (from Status.valueOf)
            // all end here.
            send("com.example.player.AudioCacheLoader.broadcast.ERROR", filename, mergeAndDelete);
        }
    }

    private void send(String action, String filename, boolean mergeAndDelete) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILENAME", filename);
        intent.putExtra("com.example.player.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
