/*
 * Keeps the cached-track items of one named cache file in an AudioCacheMap. It coordinates the
 * background services that load that file, save it, download tracks into it and record downloads
 * in other cache files, talking to them through local broadcasts. Requests arrive as intents in
 * onStartCommand or as calls on the bound service. Results come back to four receivers registered
 * in onCreate, which update the map and rebroadcast under AudioCache actions. Name fields keep one
 * save and one load per name in flight, pending keys and a counter decide when the foreground
 * download notification is dropped, and change and save timestamps decide whether the map needs
 * saving again.
 */
package com.dorreto.shvets;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Status changes of the map reach stateListener, and delete results reach mapListener; both are
 * reattached to each map that becomes current, because a map taken from the registry may have lost
 * them in onDestroy.
 */
public class AudioCacheService extends Service implements CacheEventListener {

    /**
     * Name of the cache file whose save is in flight, or empty when none is. startSaver drops a
     * new request for this same name, and the saver receiver clears it on SAVED, CANCELLED or
     * ERROR for that name. It is null until onCreate sets it, which equals() in startSaver treats
     * as no match.
     */
    private String savingFilename;
    /**
     * Name of the cache file being read by the loader, or empty. loadFile skips a request for this
     * name, and the loader receiver acts on CANCELLED, FILE_NOT_FOUND and ERROR only when they
     * name it.
     */
    private String loadingFilename;
    /**
     * Name the current cacheMap belongs to. Downloads are tagged with it, and it stays empty until
     * the first switchFile, which then merges the items gathered so far into that first file.
     */
    private String currentFilename = "";
    /**
     * A name to load once the running save ends; each saver outcome handler loads it and clears
     * it, and loadFile clears it when that name is started directly.
     */
    private String nextFilename = "";
    /**
     * Optional extra listener that stateListener calls after broadcasting each status change; a
     * null value is skipped.
     */
    private StatusListener listener;
    
    /**
     * The four receivers are created and registered in onCreate and unregistered and nulled in
     * onDestroy; the null checks there register each one at most once per service instance.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    
    /**
     * Number of downloads holding the foreground notification. downloadWithOptions raises it by
     * one for each key not already pending, and the finish handlers lower it. It is clamped at
     * zero, and reaching zero saves the map and stops the foreground state.
     */
    private int activeDownloads;
    /**
     * Built lazily and kept, so progress updates change the text and bar of the same notification
     * instead of building a new one each time.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    
    /**
     * Millisecond timestamps. hasChanged compares lastChangeTime with lastSaveTime, and
     * saveStartTime holds when the save in flight began.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Example: a change at 1000 and a save started at 1500 give saveStartTime 1500; another change
     * at 1700 happens while saving. The SAVED ack then sets lastSaveTime to 1500, and 1700 > 1500
     * keeps hasChanged true.
     */
    private long saveStartTime;

    /**
     * Receives the map's own file deletions and turns each into a DELETED broadcast, or into an
     * ERROR broadcast carrying the failing path.
     */
    private AudioCacheMap.ChangeListener mapListener = 
    new AudioCacheMap.ChangeListener() {

        @Override
        public final void onFileDeleted(String key, String path, boolean ok) {
            if (ok) {
                sendDeleted(key, path);
            }
            else {
                sendErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }

    };

    /**
     * The map of the current cache file. setCurrentFile, the merge branch of the loader receiver
     * and onCreate replace it, and onDestroy sets it to null. That null is why every public
     * accessor below checks for null before delegating.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Every status change counts as a modification. It moves lastChangeTime past lastSaveTime, so
     * hasChanged() reports true until a save started after it is acknowledged.
     */
    private CacheEventListener.StatusListener stateListener = 
    new CacheEventListener.StatusListener() {

        @Override
        public final void onStatusChanged(String filename, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            sendStatusBroadcast(filename, status);
            if (listener != null) {
                listener.onStatusChanged(filename, status);
            }
        }

    };

    /**
     * Process-wide registry from cache file name to map, shared by all instances of the service
     * and created on first putCache. A ConcurrentHashMap refuses null keys and values, which
     * putCache avoids by ignoring empty names and turning a null map into a removal.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Source URIs whose download was started here or reported DOWNLOADING and not yet finished.
     * The set is replaced by null once it empties, so isPending's null check also covers the empty
     * case.
     */
    private Set<String> pendingDownloads;

    /**
     * An empty or null name leaves the registry untouched; a null map removes the entry for that
     * name instead of storing it.
     */
    public static void putCache(String audiocacheFilename, AudioCacheMap cache) {
        if ((audiocacheFilename != null) && (audiocacheFilename.length() > 0)) {
            if (caches == null) {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (caches != null) {
                if (cache != null) {
                    caches.put(audiocacheFilename, cache);
                }
                else {
                    caches.remove(audiocacheFilename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, when nothing was ever registered, or when the name has no
     * entry.
     */
    public static AudioCacheMap getCache(String audiocacheFilename) {
        AudioCacheMap cache = null;

        if ((audiocacheFilename != null) && (audiocacheFilename.length() > 0)) {
            if (caches != null) {
                cache = caches.get(audiocacheFilename);
            }
        }

        return cache;
    }

    /**
     * Saves under currentFilename only when hasChanged is true; startSaver then ignores the call
     * if no current name has been set yet.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    // remembers that the given cache file does not exist, so it is not loaded again
    private static void markNotFound(Context context, String audiocacheFilename) {
        if ((audiocacheFilename != null) && (audiocacheFilename.length() > 0)) {
            // Uses the same private preference file and "notfound_" key prefix that loadIfMissing
            // reads. apply writes the value in the background, while the in-memory preference
            // already returns it.
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + audiocacheFilename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts at most one save per name. A repeat request for the name already saving is dropped
     * rather than queued. A different name replaces savingFilename, so an acknowledgement later
     * arriving for the first name no longer matches.
     */
    private void startSaver(String audiocacheFilename, AudioCacheMap cache) {
        if ((audiocacheFilename != null) && (audiocacheFilename.length() > 0)) {
            if (cache != null) {
                if (!audiocacheFilename.equals(savingFilename)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    // The intent carries only the file name, so the map is registered under that
                    // name first to keep it reachable by name.
                    putCache(audiocacheFilename, cache);
                    intent.putExtra("com.example.player.extra.FILENAME", audiocacheFilename);
                    savingFilename = audiocacheFilename;
                    // Taken before the saver starts, so any change stamped after this moment still
                    // counts as unsaved when the acknowledgement sets lastSaveTime to this value.
                    saveStartTime = System.currentTimeMillis();
                    // ContextCompat calls startForegroundService on API 26 and later and plain
                    // startService on older versions.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * If nothing is registered under the name, this starts with an empty map (or, when merging,
     * with the current one) and asks the loader for the file. When LOADED arrives for the
     * still-current name, it is called again and picks up whatever is registered by then.
     */
    private void setCurrentFile(String audiocacheFilename, boolean mergeAndDelete) {
        AudioCacheMap newCache = getCache(audiocacheFilename);
        if (newCache == null) { // cache doesn't exist
            // create new cache, unless the items gathered so far are to be merged into it
            if (!mergeAndDelete || (cacheMap == null)) {
                cacheMap = new AudioCacheMap(mapListener);
            }
            // Attached so every status change made through this map stamps lastChangeTime and is
            // broadcast.
            cacheMap.statusListener = stateListener;

            //AudioCacheMap.put also done in saveCache()
            putCache(audiocacheFilename, cacheMap);
            // The file is requested even though an empty or kept map is already current; the
            // LOADED handler later calls this method again for the name.
            loadFile(audiocacheFilename);

        }
        else { // cache exists, might need to merge it with current items
            // A registered map may have had its listeners cleared in onDestroy, so both are set
            // again before it becomes current.
            newCache.changeListener = mapListener;
            newCache.statusListener = stateListener;

            if (mergeAndDelete) {
                if (cacheMap != null) {
                    // The identity check stops a map from being merged into itself, which is what
                    // happens when the LOADED handler finds the very map registered here earlier.
                    if (newCache != cacheMap) {
                        newCache.mergeFrom(cacheMap);
                    }
                }
            }

            cacheMap = newCache;
        }

        // Set last, after loadFile has been started; the LOADED handler compares incoming names
        // against this field.
        currentFilename = audiocacheFilename;
    }

    /**
     * The comparison is strict, so a change stamped in the same millisecond as the acknowledged
     * save start counts as saved. Example: both at 1500 gives false.
     */
    private boolean hasChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Sends the enum constant's name() string, so receivers must compare against CacheItem.Status
     * names, and renaming a constant changes the broadcast.
     */
    private void sendStatusBroadcast(String file, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.example.player.extra.STATUS", status.name());
        intent.putExtra("com.example.player.extra.FILE", file);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later. Ongoing and
     * alert-once keep progress updates from re-alerting or being swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            Context context = getApplicationContext();
            notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Saves the current map under the given name, which need not be currentFilename. For example,
     * SAVE_CACHE with FILENAME "b" while "a" is current writes a's items under "b".
     */
    private void saveCache(String audiocacheFilename) {
        startSaver(audiocacheFilename, cacheMap);
    }

    /**
     * android.util.ArraySet ignores duplicates, so a key reported twice, once on start and once by
     * DOWNLOADING, is still held once.
     */
    private void addPending(String from) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.util.ArraySet<>();
        }

        pendingDownloads.add(from);
    }

    /**
     * Generic failure broadcast with an empty FILE extra and no ERROR_MESSAGE, used when no
     * message or key is available to report.
     */
    final void sendError() {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Only one load per name runs at a time. A name that matches nextFilename is cleared here, so
     * a saver outcome handler does not request the same load a second time.
     */
    final void loadFile(String audiocacheFilename) {
        if ((audiocacheFilename != null) && (audiocacheFilename.length() > 0)) {
            if (!audiocacheFilename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.player.extra.FILENAME", audiocacheFilename);
                loadingFilename = audiocacheFilename; 
                // Started as an ordinary service, unlike the saver and the updater, which go
                // through startForegroundService.
                this.startService(intent);
                if (audiocacheFilename.equals(nextFilename)) {
                    nextFilename = "";
                }
            }
        }
    }

    /**
     * The four setters delegate to the current map and do nothing once onDestroy has cleared it.
     */
    public final void setProgress(String from, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(from, progress);
        }
    }

    public final void setStatus(String from, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(from, status);
        }
    }

    public final void setCached(String from, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(from, cached);
        }
    }

    public final void setPlaybackPosition(String from, int position) {
        if (cacheMap != null) {
            cacheMap.setPlaybackPosition(from, position);
        }
    }
// get
    public final boolean contains(String from) {
        boolean result = false;

        if (cacheMap != null) {
            result = cacheMap.contains(from);
        }

        return result;
    }

    public final boolean isDownloaded(String from) {
        boolean result = false;

        if (cacheMap != null) {
            result = cacheMap.isDownloaded(from);
        }

        return result;
    }

    public final boolean isCached(String from) {
        boolean result = false;

        if (cacheMap != null) {
            result = cacheMap.isCached(from);
        }

        return result;
    }

    /**
     * Falls back to CacheItem.empty() rather than null when there is no map, so callers can read
     * the item without a null check.
     */
    public final CacheItem getItem(String from) {
        CacheItem item;

        if (cacheMap != null) {
            item = cacheMap.getItem(from);
        }
        else {
            item = CacheItem.empty();
        }

        return item;
    }

    /**
     * Returns an empty string, not null, when no map is present.
     */
    public final String getCachePath(String from) {
        String result = "";

        if (cacheMap != null) {
            result = cacheMap.getCachePath(from);
        }

        return result;
    }

// sending broadcasts
    final void sendCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.example.player.extra.FILENAME", file);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries both the source URI and the local path so listeners can play the cached file
     * directly.
     */
    final void sendDownloaded(String file, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.example.player.extra.FROM_URI", file);
        intent.putExtra("com.example.player.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    final void sendDeleted(String file, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.example.player.extra.FROM_URI", file);
        intent.putExtra("com.example.player.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a non-merge load for the current name and after a successful merge, with the
     * loaded file's name.
     */
    final void sendLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILENAME", file);

        broadcastManager.sendBroadcast(intent);
    }

    final void sendErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.player.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    //
    // IBinder onBind, onUnbind
    //

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance, through which clients call
        // the public methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind instead of onBind when a client binds again
        // after all have unbound.
        return true;
    }
    

    /**
     * Set in onCreate; every send method and receiver registration depends on it, so none may run
     * before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // notification manager and notification channel
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance with no lights, vibration or badge, and hidden on the lock screen,
            // suiting a progress-only notification.
            NotificationChannel channel = new NotificationChannel(
                "audio_cache", 
                getString(R.string.audio_manager_notification_channel), 
                NotificationManager.IMPORTANCE_LOW
            );

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // caches

        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            // The field initializer already built a map; this replaces it only if it is null or
            // the shared EMPTY instance, so that EMPTY is never modified.
            cacheMap = new AudioCacheMap(mapListener);
        }

        // Without this, status changes on the initial map would neither stamp lastChangeTime nor
        // be broadcast.
        cacheMap.statusListener = stateListener;

        // receivers

        // receiver for FileDownloaderReceiver

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.example.player.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.player.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.player.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.player.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.player.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        // receiver for AudioCacheSaver

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.example.player.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.player.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.player.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                
                // Cleared here because no acknowledgement from an earlier instance's save can
                // reach this receiver before it is registered.
                savingFilename = "";
            }
        }

        // receiver for AudioCacheLoader

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.example.player.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.player.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.player.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                    
                // Likewise for the loader: a load begun before registration could never be
                // acknowledged, so the name must not block a new request.
                loadingFilename = "";
            }
        }
        
        // receiver for AudioCacheUpdater
        
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.example.player.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.player.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.player.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);              
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final saveIfChanged, so this instance never sees
        // the acknowledgement for that last save.
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
        }
        fileDownloaderReceiver = null;

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            savingFilename = "";
        }
        saverReceiver = null;

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loadingFilename = "";
        }
        loaderReceiver = null;

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
        }
        updaterReceiver = null;

        saveIfChanged();

        // The map may still sit in the static registry, so its listeners are cut to keep it from
        // calling back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.changeListener = null;
        }
        cacheMap = null;
        
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string; START does nothing here, its effect being that onCreate
        // runs if the service was not yet running.
        String action = intent.getAction();

        if (action.equals("com.example.player.AudioCache.action.START")) {

        }
        else if (action.equals("com.example.player.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to the current name; if both are empty,
            // startSaver ignores the request.
            String key = intent.getStringExtra("com.example.player.extra.FILENAME");
            if ((key == null) || (key.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    key = currentFilename;
                }
            }
            // Without ONLY_IF_CHANGED, or with it false, the save always starts; with it true,
            // only when hasChanged reports unsaved changes.
            if ((!intent.getBooleanExtra("com.example.player.extra.ONLY_IF_CHANGED", false)) || hasChanged()) {
                saveCache(key);
            }
        }
        else if (action.equals("com.example.player.AudioCache.action.LOAD_CACHE")) {
            // The named file is loaded, but the LOADED handler adopts it only if it equals
            // currentFilename, so this cannot switch files.
            String key = intent.getStringExtra("com.example.player.extra.FILENAME");
            if ((key == null) || (key.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    key = currentFilename;
                }
            }
            loadFile(key);
        }
        else if (action.equals("com.example.player.AudioCache.action.SET_ITEM")) {

        }
        else if (action.equals("com.example.player.AudioCache.action.DOWNLOAD")) {
            String from = intent.getStringExtra("com.example.player.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.player.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false);
            // An optional PendingIntent that the DOWNLOADED handler sends when the track finishes
            // and AUTOPLAY is true.
            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");

            downloadWithOptions(from, overwrite, autoplay, pendingIntent);
        }
        else if (action.equals("com.example.player.AudioCache.action.DELETE")) {
            String from = intent.getStringExtra("com.example.player.extra.FROM_URI");
            deleteCached(from);
        }

        // START_NOT_STICKY: if the process is killed, Android does not recreate the service unless
        // further start requests are waiting.
        return START_NOT_STICKY;
    }

    /**
     * Null-safe: a null key, or a set that was emptied and nulled, both give false.
     */
    final boolean isPending(String from) {
        return ((pendingDownloads != null) && (from != null) && (pendingDownloads.contains(from)));
    }

    /**
     * Plain download: no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean download(String from) {
        return downloadWithOptions(from, false, false, null);
    }

    /**
     * Returns true when the key is already pending, when a cached file still exists on disk, or
     * when a download was started. It returns false with no map, an empty key, or caching turned
     * off.
     */
    public final boolean downloadWithOptions(String from, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        boolean result = false;

        if (isPending(from)) {
            result = true;
        }
        else {
            // The notification is posted and the counter raised before knowing whether anything
            // will start; the block after the branches takes both back when nothing did.
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // The counter is balanced by the DOWNLOADED, CANCELLED and ERROR handlers and by the
            // updater handlers, each only when the key was pending, or below when nothing starts.
            activeDownloads++;
            startForeground(R.id.audio_download_notification, notification);

            boolean cached = false;

            if (cacheMap != null) {
                if ((from != null) && (from.length() > 0)) {

                    // The cached flag alone is not trusted: if its file has vanished, the item
                    // falls through to a fresh download instead of being reported READY.
                    if (!overwrite && cacheMap.isCached(from)) {
                        String path = cacheMap.getCachePath(from);
                        if (new File(path).exists()) {
                            cacheMap.setStatus(from, CacheItem.Status.READY);
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.example.player.AudioCache.broadcast.ALREADY_IN_CACHE");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.example.player.extra.FROM_URI", from);
                            broadcast.putExtra("com.example.player.extra.TO_PATH", path);
                            broadcastManager.sendBroadcast(broadcast);
                            cached = true;
                            result = true;
                        }
                    }

                    if (!cached) {

                        // With caching turned off nothing is queued, result stays false, and the
                        // count is taken back below.
                        if (CachePreferences.isCacheEnabled()) {
                            cacheMap.setStatus(from, CacheItem.Status.QUEUED);

                            String to;

                            // The cache directory is created first; mkdirs returning false because
                            // it already exists is harmless here.
                            new File(cacheMap.getDirectory()).mkdirs();

                            // The path is generated, stored in the item, then read back from the
                            // map, so the downloader writes to exactly the path the map holds.
                            to = cacheMap.createPath(from);
                            cacheMap.setPath(from, to);
                            to = cacheMap.getCachePath(from);

                            Intent fileDownloader = new Intent(AudioCacheService.this, FileDownloader.class);
                            fileDownloader.putExtra("com.example.player.extra.FROM_URI", from);
                            fileDownloader.putExtra("com.example.player.extra.TO_PATH", to);
                            fileDownloader.putExtra("com.example.player.extra.ACCEPT_HEADER", "audio/*");
                            fileDownloader.putExtra("com.example.player.extra.AUTOPLAY", autoplay);
                            // Tags the download with the file current at start time, so the
                            // receiver can tell after a switchFile whether the result still
                            // belongs to the current list.
                            fileDownloader.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", currentFilename);
                            fileDownloader.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());
                            if (pendingIntent != null) {
                                fileDownloader.putExtra("com.example.player.extra.AUTOPLAY_INTENT", pendingIntent);
                            }
                            // Always false: the overwrite argument only decides above whether an
                            // existing cached copy is skipped.
                            fileDownloader.putExtra("com.example.player.extra.OVERWRITE", false);
                            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                            // A text/html response is listed as unacceptable, and the list goes to
                            // the downloader with the request.
                            unacceptableMimeTypes.add("text/html");
                            fileDownloader.putStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                            startService(fileDownloader);
                            // Added after the start request, so isPending below is true and the
                            // counter raised above stays in place until a finish handler lowers
                            // it.
                            addPending(from);
                            result = true;
                        }
                    }
                }
            }

            // Nothing was started for a track already in the cache (or with caching off), so its
            // count and the notification are taken back here.
            if (!isPending(from)) {
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    stopForeground(true);
                }
            }
        }

        return result;
    }

    /**
     * Only items QUEUED or DOWNLOADING are cancelled. The counter and the pending set are settled
     * later, when the downloader's CANCELLED broadcast comes back.
     */
    public final void cancelDownload(String from) {
        if (cacheMap != null) {

            if ((from != null) && (from.length() > 0)) {
                CacheItem.Status currentStatus = cacheMap.getStatus(from);

                if ((currentStatus == CacheItem.Status.QUEUED) || (currentStatus == CacheItem.Status.DOWNLOADING)) {

                    Intent cancelDownloadIntent = new Intent("com.example.player.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    cancelDownloadIntent.putExtra("com.example.player.extra.FROM_URI", from);
                    cancelDownloadIntent.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());
                    // Carries the current file name like a download request does, so the CANCELLED
                    // broadcast passes the receiver's current-list check.
                    cancelDownloadIntent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", currentFilename);

                    startService(cancelDownloadIntent);
                }
            }
        }
    }

    /**
     * Returns true whenever caching is on and the item is flagged cached, even if its path is
     * empty or the asynchronous delete later fails.
     */
    public final boolean deleteCached(String from) {
        boolean result = false;

        if (cacheMap != null) {

            if ((from != null) && (from.length() > 0)) {

                if (CachePreferences.isCacheEnabled()) {
                    if (cacheMap.isCached(from)) {
                        final String path = cacheMap.getCachePath(from);

                        if ((path != null) && (path.length() > 0)) {

                            File cached = new File(path);

                            if (cached.exists()) {
                                // Deletion runs through FileDeleteTask with the path; the map is
                                // updated and DELETED sent only from the callback, once the result
                                // is known.
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean success) {
                                        if (success) {
                                            // Flag cleared before status is set to READY, so
                                            // listeners hearing READY already see the item as not
                                            // cached.
                                            cacheMap.setCached(from, false);
                                            cacheMap.setStatus(from, CacheItem.Status.READY);
                                            sendDeleted(from, path);
                                        }
                                        else {
                                            sendErrorMessage(from, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                                task.execute(path);
                            }
                            else {
                                // The file is already gone, so only the flags are reset; no
                                // DELETED broadcast is sent in this case.
                                cacheMap.setCached(from, false);
                                cacheMap.setStatus(from, CacheItem.Status.READY);
                            }
                        }
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    // set current file
    
    public final void switchFile(String key) {
        // The key must not be null, since its length is read first; an empty key or the current
        // name changes nothing.
        if (key.length() > 0) {
            if (cacheMap != null) {
                if (!key.equals(currentFilename)) {
                    if ((currentFilename != null) && (currentFilename.length() > 0)) {
                        // Before leaving the old file, its map is registered and saved under that
                        // name. Switching a→b→a then finds "a" registered and reuses that map
                        // instead of starting empty.
                        String fileToSave = currentFilename;
                        putCache(currentFilename, cacheMap);
                        saveCache(fileToSave);
                        setCurrentFile(key, false);
                    }
                    else {
                        // No file has been current yet, so the items gathered so far are merged
                        // into the new file rather than discarded.
                        setCurrentFile(key, true);
                    }
                }
            }
            else {
                // After onDestroy cleared the map, switching simply starts a new empty map for the
                // key.
                setCurrentFile(key, false);
            }
        }
    }

    /**
     * Requests the named file with MERGE_AND_DELETE unless it was marked not found or is current.
     * It bypasses loadFile, so loadingFilename stays as it was, and a missing file only gets
     * marked.
     */
    public final void loadIfMissing(String key) {
        if (key.length() > 0) {
            boolean markedNotFound = false;
            if (key.length() > 0) {
                SharedPreferences sp = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sp != null) {
                    markedNotFound = sp.getBoolean("notfound_" + key, false);
                }
            }
            if (!markedNotFound) {
                if (!key.equals(currentFilename)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.example.player.extra.FILENAME", key);
                    intent.putExtra("com.example.player.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // FileDownloaderReceiver
    //----------------------------------------------------------------------------------------------

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The cache file the download was tagged with at start; it is compared with the
            // current name to tell whether the result belongs to the list now shown.
            String action = intent.getAction();
            String filenameExtra = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
            final boolean isForCurrentList = (
                (filenameExtra != null) && (filenameExtra.equals(currentFilename))
            );

            if ("com.example.player.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if ((from != null) && (from.length() > 0)) {
                    // Results for another file are still applied when the current map already
                    // lists the key as downloaded.
                    boolean okToProceed = (
                        (isForCurrentList) || (cacheMap.isDownloaded(from))
                    );

                    if (okToProceed) {
                        String to = intent.getStringExtra("com.example.player.extra.TO_PATH");

                        cacheMap.setStatus(from, CacheItem.Status.DOWNLOADING);
                        // Marks the key pending as the downloader reports it started; the counter
                        // itself was raised when downloadWithOptions queued it.
                        addPending(from);

                        Intent downloading = new Intent();
                        downloading.setAction("com.example.player.AudioCache.broadcast.DOWNLOADING");
                        downloading.addCategory(Intent.CATEGORY_DEFAULT);

                        downloading.putExtra("com.example.player.extra.FROM_URI", from);
                        downloading.putExtra("com.example.player.extra.TO_PATH", to);

                        broadcastManager.sendBroadcast(downloading);
                    }
                }
            }

            if ("com.example.player.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if ((from != null) && (from.length() > 0)) {
                    boolean okToProceed = (
                        (isForCurrentList) || (cacheMap.isDownloaded(from))
                    );

                    if (okToProceed) {
                        String to = intent.getStringExtra("com.example.player.extra.TO_PATH");

                        // Cached flag first, then DOWNLOADED status, so the broadcast for the
                        // status change already finds the item cached.
                        cacheMap.setCached(from, true);
                        cacheMap.setStatus(from, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false);

                        if (autoplay) {
                            // A cancelled PendingIntent is ignored, so autoplay silently does
                            // nothing in that case.
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Results for the current list count as pending even when the key is
                        // missing from the set, for example after the service was recreated.
                        boolean wasPending = (
                            (isForCurrentList) || (isPending(from))
                        );

                        if ((pendingDownloads != null) && wasPending) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        sendDownloaded(from, to);

                        // The last finishing download triggers the save before the foreground
                        // state and notification are dropped.
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Reached whether or not the current map also took the result, so a download
                    // for another file is always handed to the updater when name, key and path are
                    // present.
                    if (!isForCurrentList) {
                        String to = intent.getStringExtra("com.example.player.extra.TO_PATH");

                        // the download belongs to another cache file, let the updater record it there
                        if ((filenameExtra != null) && (!filenameExtra.isEmpty())) {
                            if ((from != null) && (!from.isEmpty())) {
                                if ((to != null) && (!to.isEmpty())) {
                                    Intent serviceIntent = new Intent("com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        // Copies all the downloader's extras, AUTOPLAY and its
                                        // PendingIntent included, then sets the updater's own
                                        // name, key and path extras.
                                        serviceIntent.putExtras(intent.getExtras());
                                    }
                                    serviceIntent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", filenameExtra);
                                    serviceIntent.putExtra("com.example.player.extra.KEY", from);
                                    serviceIntent.putExtra("com.example.player.extra.PATH", to);
                                    ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                                }
                            }
                        }
                    }
                }
            }

            if ("com.example.player.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if ((from != null) && (from.length() > 0)) {
                    boolean okToProceed = (
                        (isForCurrentList) || (cacheMap.isDownloaded(from))
                    );

                    if (okToProceed) {
                        // Byte counts are cast to int for the notification; sizes above
                        // Integer.MAX_VALUE, about 2 GiB, do not fit that cast.
                        long progress = intent.getLongExtra("com.example.player.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.example.player.extra.TOTAL_BYTES", 0);
                        
                        String to = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        String filename = to;
                        if (filename != null) {
                            // Keeps the part after the last slash, with a backslash tried only
                            // when no slash exists. Example: "/cache/a/track.mp3" shows
                            // "track.mp3", and a null path shows an empty text.
                            int pos = filename.lastIndexOf('/');
                            if (pos < 0) {
                                pos = filename.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                filename = to.substring(pos + 1);
                            }
                        }
                        else {
                            filename = "";
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        // Same id as startForeground, so this replaces the foreground
                        // notification's text and bar instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.example.player.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.example.player.extra.FROM_URI");

                if ((from != null) && (from.length() > 0)) {
                    boolean okToProceed = (
                        (isForCurrentList) || (cacheMap.isDownloaded(from))
                    );

                    if (okToProceed) {
                        // Status is set even if the key was not pending; only the counter and the
                        // pending set depend on wasPending.
                        cacheMap.setStatus(from, CacheItem.Status.CANCELLED);

                        boolean wasPending = (
                            (isForCurrentList) || (isPending(from))
                        );

                        if (wasPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.example.player.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.example.player.extra.FROM_URI");

                if ((from != null) && (from.length() > 0)) {
                    boolean okToProceed = (
                        (isForCurrentList) || (cacheMap.isDownloaded(from))
                    );

                    if (okToProceed) {
                        cacheMap.setStatus(from, CacheItem.Status.ERROR);

                        String message = intent.getStringExtra("com.example.player.extra.ERROR_MESSAGE");

                        // With a message, the error broadcast carries it and the key; without one,
                        // the generic error with an empty FILE extra is sent.
                        if ((message != null) && (message.length() > 0)) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.example.player.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.example.player.extra.ERROR_MESSAGE", message);
                            broadcast.putExtra("com.example.player.extra.FILE", from);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        else {
                            sendError();
                        }

                        boolean wasPending = (
                            (isForCurrentList) || (isPending(from))
                        );

                        if (wasPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }

                    }
                }
            }
        }

    }

    //----------------------------------------------------------------------------------------------
    // AudioCacheUpdaterReceiver
    //----------------------------------------------------------------------------------------------

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The updater has recorded a download in another cache file. The current map is not
            // touched; only autoplay, the DOWNLOADED broadcast and the pending bookkeeping run
            // here.
            if ("com.example.player.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String from = intent.getStringExtra("com.example.player.extra.KEY");

                if ((from != null) && (!from.isEmpty())) {
                    String to = intent.getStringExtra("com.example.player.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false);

                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Here only membership in the set counts, since these results never belong to
                    // the current list.
                    boolean wasPending = isPending(from);

                    if ((pendingDownloads != null) && wasPending) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    sendDownloaded(from, to);

                    if (wasPending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // A cancelled or failed update only releases the key's pending slot and, if it was the
            // last, the foreground state.
            if ("com.example.player.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.example.player.extra.KEY");

                if ((from != null) && (from.length() > 0)) {
                    boolean wasPending = isPending(from);

                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.example.player.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.example.player.extra.KEY");

                if ((from != null) && (from.length() > 0)) {
                    boolean wasPending = isPending(from);

                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }

                }
            }
        }

    }

    //----------------------------------------------------------------------------------------------
    // AudioCacheLoaderReceiver
    //----------------------------------------------------------------------------------------------

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Two cases: a plain load for the current name, or a merge requested by loadIfMissing
            // with MERGE_AND_DELETE set.
            if ("com.example.player.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");

                if ((filename != null) && (filename.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {
                        boolean merged = false;
                        
                        if ((filename != null) && (filename.length() > 0)) {
                            // A merge naming the current file itself is skipped, as is one whose
                            // map is not registered under that name.
                            if (!filename.equals(currentFilename)) {
                                AudioCacheMap newCache = getCache(filename);
                                if (newCache != null) {
                                    if (newCache != null) {
                                        newCache.changeListener = mapListener;
                                        newCache.statusListener = stateListener;

                                        // The current items are merged into the loaded map, which
                                        // then becomes current, so those items join the entries
                                        // read from that file.
                                        if (newCache != cacheMap) {
                                            if (cacheMap != null) {
                                                newCache.mergeFrom(cacheMap);
                                            }
                                        }

                                        cacheMap = newCache;
                                        // Registered under the current name, not the loaded one.
                                        // Example: current "a", loadIfMissing("b"): a's items
                                        // merge into b's map, which is stored as "a", while "b" is
                                        // deleted, marked and unregistered.
                                        putCache(currentFilename, cacheMap);
                                    }

                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory.
                                    File source = getFileStreamPath(filename);
                                    String sourcePath = source.getAbsolutePath();

                                    if (source.exists()) {
                                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onResult(boolean success) {
                                                // the result of deleting the merged file is ignored
                                            }
                                        });
                                        deleteTask.execute(sourcePath);
                                    }

                                    // Marked so that later loadIfMissing calls for this name skip
                                    // the loader.
                                    AudioCacheService.markNotFound(AudioCacheService.this, filename);

                                    if ((filename != null) && (filename.length() > 0)) {
                                        if (caches != null) {
                                            // The old name's entry is dropped so getCache can no
                                            // longer return the merged map under it.
                                            caches.remove(filename);
                                        }
                                    }
                                    merged = true;
                                }
                            }
                        }

                        if (merged) {
                            // Stamped so hasChanged is true and the merged map is written on the
                            // next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(filename);
                        }
                    }
                    else {
                        // Loads for any other name are ignored here, so a file that is no longer
                        // current cannot replace the map.
                        if (filename.equals(currentFilename)) {
                            // Merge mode keeps the current map if nothing else is registered, or
                            // merges it into the registered map otherwise.
                            setCurrentFile(filename, true);

                            if (filename.equals(nextFilename)) {
                                nextFilename = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(filename);
                            // Cleared only after the map is adopted, allowing the same name to be
                            // loaded again.
                            loadingFilename = "";
                        }
                    }
                }
            }

            // Only the load in flight is reported cancelled; stale results for other names are
            // dropped.
            if ("com.example.player.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");

                if ((filename != null) && filename.equals(loadingFilename)) {
                    sendCancelled(filename);
                    loadingFilename = "";
                }
            }

            if ("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false);

                // A missing file from a merge request only gets marked and produces no error
                // broadcast; a plain load reports an error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        sendError();
                        loadingFilename = "";
                    }
                }
            }

            if ("com.example.player.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false);

                // Failed merge loads stay silent; only a failed plain load for the name in flight
                // is reported.
                if (!mergeAndDelete) {
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        sendError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // AudioCacheSaverReceiver
    //----------------------------------------------------------------------------------------------

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.player.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");

                // Only the acknowledgement for the save in flight updates lastSaveTime, to the
                // time that save started, so changes made while it ran are saved next time.
                // Acknowledgements for other files are ignored.
                if ((filename != null) && filename.equals(savingFilename)) {
                    lastSaveTime = saveStartTime;

                    // Rebroadcast under the AudioCache SAVED action with the same file name for
                    // the service's own listeners.
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.example.player.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.example.player.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);

                    // The save slot is freed before loading the queued name; each outcome handler
                    // in this receiver does the same.
                    savingFilename = "";
                    if ((nextFilename != null) && (nextFilename.length() > 0)) {
                        loadFile(nextFilename);
                        nextFilename = "";
                    }
                }
            }

            if ("com.example.player.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");

                // A cancelled save leaves lastSaveTime untouched, so hasChanged still reports the
                // unsaved changes.
                if ((filename != null) && filename.equals(savingFilename)) {
                    sendCancelled(filename);

                    savingFilename = "";
                    if ((nextFilename != null) && (nextFilename.length() > 0)) {
                        loadFile(nextFilename);
                        nextFilename = "";
                    }
                }
            }

            if ("com.example.player.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");

                // A failed save also leaves lastSaveTime as it was, so the next saveIfChanged
                // tries again.
                if ((filename != null) && filename.equals(savingFilename)) {
                    sendError();
                    
                    savingFilename = "";
                    if ((nextFilename != null) && (nextFilename.length() > 0)) {
                        loadFile(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }
    }

}
