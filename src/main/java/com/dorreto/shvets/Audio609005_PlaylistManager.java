/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. CANCEL is handled at once in onStartCommand on
 * the main thread, which marks the active loader or expander as cancelled; the worker then checks
 * those flags once the work returns. Every status change goes through setStatus, which also
 * commits it to shared preferences, so the static query helpers can read it without a service
 * instance. A static current playlist links the actions: a successful load sets it, EXPAND reads
 * and replaces it, and SAVE writes it.
 */
package com.dorreto.shvets;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio609005_PlaylistManager extends IntentService
{
    /**
     * getPreferencesName returns this name with a trailing dot, so that value is not the name
     * passed to getSharedPreferences here.
     */
    private static final String PREFERENCES_NAME = "com.example.player.Audio609005.PlaylistManager";
    static final String PREFERENCES_KEY_STATUS = "STATUS";
    static final String EXTRA_FILENAME;
    static final String EXTRA_FILES_RES_ID;
    static final String EXTRA_TITLES_RES_ID;
    static final String EXTRA_DESCRIPTIONS_RES_ID;
    static final String EXTRA_TRACK_TYPES_RES_ID;
    static final String EXTRA_MAX_AGE_MILLISECS;
    static final String EXTRA_SAVE_AFTER_EXPANDING;
    static final String EXTRA_PLAYLIST_ID;
    static final String EXTRA_STATUS;
    public static final String ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE, ACTION_CANCEL;
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED;
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED;
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED;
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED;
    public static final String BROADCAST_ACTION_ERROR;
    /**
     * Static, so it outlives each service instance. It is set by a successful LOAD, by EXPAND and
     * by setCurrentPlaylist. EXPAND and SAVE fail with an error status while it is null.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread. Those two check it for SAVING and leave a write running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand, and nothing in this class clears it. LOAD checks it
     * after reading, and EXPAND checks it before building.
     */
    private volatile boolean cancelRequested;
    /**
     * Stored before each read or write starts, so a cancel on the main thread can reach the loader
     * that is running.
     */
    private volatile Playlist.Loader playlistLoader;
    private volatile Playlist.Expander playlistExpander;
    private LocalBroadcastManager broadcaster;
    
    static {
        // Extra keys use the PlaylistManager prefix, while actions and broadcasts use
        // Audio609005.PlaylistManager. Senders and receivers must use these constants rather than
        // retyping the strings.
        EXTRA_FILENAME = "com.example.player.PlaylistManager.extra.FILENAME";
        EXTRA_FILES_RES_ID = "com.example.player.PlaylistManager.extra.FILES_RES_ID";
        EXTRA_TITLES_RES_ID = "com.example.player.PlaylistManager.extra.TITLES_RES_ID";
        EXTRA_DESCRIPTIONS_RES_ID = "com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        EXTRA_TRACK_TYPES_RES_ID = "com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        EXTRA_MAX_AGE_MILLISECS = "com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS";
        EXTRA_SAVE_AFTER_EXPANDING = "com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        EXTRA_PLAYLIST_ID = "com.example.player.PlaylistManager.extra.PLAYLIST_ID";
        EXTRA_STATUS = "com.example.player.PlaylistManager.extra.STATUS";
        ACTION_LOAD = "com.example.player.Audio609005.PlaylistManager.action.LOAD";
        ACTION_EXPAND = "com.example.player.Audio609005.PlaylistManager.action.EXPAND";
        ACTION_SAVE = "com.example.player.Audio609005.PlaylistManager.action.SAVE";
        ACTION_CANCEL = "com.example.player.Audio609005.PlaylistManager.action.CANCEL";
        BROADCAST_ACTION_PLAYLIST_LOADED = "com.example.player.Audio609005.PlaylistManager.broadcast.PLAYLIST_LOADED";
        BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.example.player.Audio609005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.example.player.Audio609005.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        BROADCAST_ACTION_PLAYLIST_SAVED = "com.example.player.Audio609005.PlaylistManager.broadcast.PLAYLIST_SAVED";
        BROADCAST_ACTION_ERROR = "com.example.player.Audio609005.PlaylistManager.broadcast.ERROR";
    }
    
    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio609005_PlaylistManager() {
        super("Audio609005_PlaylistManager");
    }
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age loads. An
     * intent without this extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent(Audio609005_PlaylistManager.ACTION_LOAD, null, context, Audio609005_PlaylistManager.class);
        intent.putExtra(Audio609005_PlaylistManager.EXTRA_FILENAME, fileName);
        intent.putExtra(Audio609005_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns null when loading was cancelled, failed, found a stale file or threw. The status is
     * set except for cancel, where it stays as the caller left it.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        Playlist playlist = null;
        // The loader is published before read starts, so onStartCommand or onDestroy can mark it
        // cancelled during the read.
        this.playlistLoader = new Playlist.Loader();
        if (this.playlistLoader == null) {
            return null;
        }
        PlaylistStatus errorStatus;
        try {
            // Age is measured from when the read began, not from when it ended.
            final long startMillis = System.currentTimeMillis();
            this.playlistLoader.read(this, fileName);
            if (this.playlistLoader.isCancelled() || this.playlistLoader.isFailed()) {
                if (this.playlistLoader.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // Example: startMillis 1,000,000,000 and lastModified 900,000,000 give an age of
            // 100,000,000. That exceeds a limit of 86,400,000, so the playlist is STALE.
            final long age = startMillis - this.playlistLoader.lastModified;
            // with a positive limit, playlists older than it or dated in the future are stale
            if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }
            // Only the AudioService hook is called here. The caller stores the playlist as
            // currentPlaylist after its own cancel check.
            playlist = this.playlistLoader.createPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException ex) {
            errorStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        this.setStatus(errorStatus);
        return playlist;
    }
    
    /**
     * Returns UNKNOWN when nothing is stored. Otherwise it parses the stored name with valueOf,
     * which matches what setStatus writes with name().
     */
    static PlaylistStatus getStoredStatus(final ContextWrapper contextWrapper) {
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        PlaylistStatus playlistStatus;
        if (sharedPreferences != null && sharedPreferences.contains(PREFERENCES_KEY_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        else {
            playlistStatus = PlaylistStatus.UNKNOWN;
        }
        return playlistStatus;
    }
    
    public static String getPreferencesName() {
        return PREFERENCES_NAME + ".";
    }
    
    /**
     * Lets other code supply the playlist that later EXPAND and SAVE requests act on, with no LOAD
     * needed.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio609005_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    private void savePlaylist(final Playlist playlist, final String fileName) {
        // A null playlist or a null or empty file name skips writing and falls through to
        // ERROR_SAVING with an error broadcast, as a failed write does.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader in the field. Because status is already SAVING, cancel
            // requests and onDestroy leave this write running.
            this.playlistLoader = new Playlist.Loader(playlist);
            if (this.playlistLoader == null) {
                return;
            }
            try {
                this.playlistLoader.write(this, fileName);
                // On success, status becomes SAVED before PLAYLIST_SAVED is broadcast with the
                // file name.
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(Audio609005_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(Audio609005_PlaylistManager.EXTRA_FILENAME, fileName);
                this.broadcaster.sendBroadcast(intent);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }
    
    /**
     * Uses commit rather than apply, so the stored value is on disk before this returns and the
     * static helpers read the new status at once.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCES_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The broadcast carries the current status name, so callers set the error status first. File
     * name and playlist id are added only when non-null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(Audio609005_PlaylistManager.BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio609005_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(Audio609005_PlaylistManager.EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(Audio609005_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio609005_PlaylistManager.currentPlaylist;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Like the other two helpers, this reads the persisted status, so it reports the last value
     * set even when no service instance is running.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
        return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
        return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before onStartCommand and onHandleIntent, which both
        // depend on the broadcaster.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A read, or a write not flagged by SAVING, is marked cancelled. The expander is cancelled
        // if started or running. The worker sees these flags through its isCancelled checks.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isReading() || this.playlistLoader.isWriting())) {
            this.playlistLoader.state = Playlist.Loader.LoadState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isStarted() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService can pass a null intent when the service is restarted. Such a call does
        // nothing here.
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio609005_PlaylistManager.ACTION_LOAD.equals(action)) {
                // LOADING is stored before validating the file name, so isLoadingOrExpanding
                // reports true for the whole request.
                this.setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(Audio609005_PlaylistManager.EXTRA_FILENAME);
                if (fileName == null || "".equals(fileName)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                // Without the extra, the limit is 86400000 ms, which is 24 hours.
                final Playlist playlist = this.loadPlaylist(fileName, intent.getLongExtra(Audio609005_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L));
                // Cancellation outranks the result: a playlist that finished loading is dropped,
                // and the status becomes CANCELLED_LOADING instead of FRESH. A cancelled expander
                // left from an earlier EXPAND in this instance also counts.
                if (this.cancelRequested || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                if (playlist != null) {
                    final Intent loadedIntent = new Intent();
                    if (playlist != null) {
                        loadedIntent.setAction(Audio609005_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on success, so a failed or stale load keeps
                        // the previous playlist.
                        Audio609005_PlaylistManager.currentPlaylist = playlist;
                        loadedIntent.putExtra(Audio609005_PlaylistManager.EXTRA_FILENAME, fileName);
                        loadedIntent.putExtra(Audio609005_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcaster.sendBroadcast(loadedIntent);
                        return;
                    }
                }
                else {
                    // Reported under its own action rather than BROADCAST_ACTION_ERROR.
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(Audio609005_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                    notLoadedIntent.putExtra(Audio609005_PlaylistManager.EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(Audio609005_PlaylistManager.EXTRA_FILENAME, fileName);
                    this.broadcaster.sendBroadcast(notLoadedIntent);
                }
            }
            else if (Audio609005_PlaylistManager.ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = Audio609005_PlaylistManager.currentPlaylist;
                Playlist expandedPlaylist = null;
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    // Each array id defaults to 0 when absent, and getStringArray fails for id 0.
                    // Callers must therefore supply all four ids.
                    final int filesResId = intent.getIntExtra(Audio609005_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Audio609005_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Audio609005_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Audio609005_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(Audio609005_PlaylistManager.EXTRA_FILENAME);
                    // Example: SAVE_AFTER_EXPANDING true with a null file name passes this test,
                    // because null is not "". savePlaylist then rejects the name and sets
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(Audio609005_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (this.cancelRequested) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.id);
                    }
                    else if (currentPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander is published before it builds, so a CANCEL can stop it.
                            // It copies author, version, description and language from the current
                            // playlist.
                            this.playlistExpander = new Playlist.Expander(currentPlaylist.id, currentPlaylist.name);
                            if (this.playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.playlistExpander.author = currentPlaylist.author;
                                this.playlistExpander.version = currentPlaylist.version;
                                this.playlistExpander.description = currentPlaylist.description;
                                this.playlistExpander.language = currentPlaylist.language;
                                expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // The hook receives the playlist read before expansion, not
                        // expandedPlaylist, and is called before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(Audio609005_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing it here means a later SAVE writes the expanded playlist.
                            Audio609005_PlaylistManager.currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(Audio609005_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcaster.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            // The save runs after the EXPANDED broadcast. Status then moves to
                            // SAVING and on to SAVED or ERROR_SAVING.
                            this.savePlaylist(expandedPlaylist, fileName);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no playlist to expand, the error broadcast carries only the status.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if (Audio609005_PlaylistManager.ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its arguments are valid. Setting it here
                // also covers the invalid case before ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio609005_PlaylistManager.currentPlaylist, intent.getStringExtra(Audio609005_PlaylistManager.EXTRA_FILENAME));
            }
            else if (Audio609005_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued. A cancel therefore
        // takes effect while another intent is still being handled, rather than waiting behind it.
        if (intent != null && Audio609005_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelRequested = true;
            // a write in progress is left alone, as in onDestroy
            if (this.playlistLoader != null && this.status != PlaylistStatus.SAVING) {
                this.playlistLoader.state = Playlist.Loader.LoadState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // onDestroy will then run the same cancellation checks on the loader and expander.
            this.stopSelf();
        }
        // super queues every intent for the worker thread, including CANCEL, which onHandleIntent
        // then ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
