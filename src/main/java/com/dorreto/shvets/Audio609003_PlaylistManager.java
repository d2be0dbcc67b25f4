/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every state change goes through setStatus,
 * which sets the volatile field and commits it to a private SharedPreferences file. That lets
 * other components poll progress through readStatus, isLoading and isBusy without binding to the
 * service. The resulting playlist lives in the static currentPlaylist, which load and expand
 * replace and which save and expand read. A cancel arrives through onStartCommand on the main
 * thread; it flags the service, cancels the active loader or expander and stops the service, and
 * the worker checks those flags once its current step returns.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous playlist
 * operations on a background thread.
 */
public class Audio609003_PlaylistManager extends IntentService {

  /** The currently-loaded playlist. */
  private static Playlist currentPlaylist = null;

  /**
   * Set only by a CANCEL intent on the main thread and read on the worker thread, hence volatile;
   * nothing resets it, so it stays true for the rest of this instance.
   */
  private volatile boolean cancelled;
  /**
   * The loader and expander for the work in progress, kept so that onStartCommand and onDestroy
   * can cancel them from another thread.
   */
  private volatile Playlist.Loader playlistLoader;
  private volatile Playlist.Expander playlistExpander;

  /** The common prefix of this service's action and broadcast names. */
  public static String getPreferencesName() {
    return "com.example.player.Audio609003.PlaylistManager.";
  }

  /** The name of the {@link SharedPreferences}. */
  private static final String PREFERENCES_NAME = "com.example.player.Audio609003.PlaylistManager";

  private static final String PREFERENCE_CURRENT_PLAYLIST_STATUS =  "STATUS";

  private LocalBroadcastManager broadcastManager;

  /**
   * In-memory copy of the status; setStatus sets it together with the stored preference.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /** Intent action to load a playlist. */
  private static final String ACTION_LOAD = "com.example.player.Audio609003.PlaylistManager.action.LOAD";

  /** Intent action to save the current playlist. */
  public static final String ACTION_SAVE = "com.example.player.Audio609003.PlaylistManager.action.SAVE";

  /** Intent action to expand a playlist with more tracks. */
  private static final String ACTION_EXPAND = "com.example.player.Audio609003.PlaylistManager.action.EXPAND";

  private static final String ACTION_CANCEL = "com.example.player.Audio609003.PlaylistManager.action.CANCEL";

  public static final String EXTRA_FILENAME = "com.example.player.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS";

  public static final String EXTRA_FILES_RES_ID = "com.example.player.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.example.player.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  public static final String EXTRA_STATUS = "com.example.player.PlaylistManager.extra.STATUS";
  public static final String EXTRA_PLAYLIST_ID = "com.example.player.PlaylistManager.extra.PLAYLIST_ID";

  public static final String BROADCAST_ERROR = "com.example.player.Audio609003.PlaylistManager.broadcast.ERROR";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.player.Audio609003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_LOADED = "com.example.player.Audio609003.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED = "com.example.player.Audio609003.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.player.Audio609003.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  public Audio609003_PlaylistManager() {
    super(Audio609003_PlaylistManager.class.getSimpleName());
  }

  /**
   * Return a {@link android.content.Intent Intent} to load playlist data asynchronously
   * from a URI, and then send the result via a LocalBroadcast.
   */
  static Intent createLoadIntent(Context context, String uri) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio609003_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, uri);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
    return intent;
  }

  /**
   * Read the current status of the playlist manager without the manager having to load a playlist.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;

    SharedPreferences p = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (p != null) {
      if (p.contains(PREFERENCE_CURRENT_PLAYLIST_STATUS)) {
        // The status is stored as the enum constant's name, so valueOf restores it; a stored
        // string matching no constant makes valueOf throw IllegalArgumentException.
        result = PlaylistStatus.valueOf(p.getString(PREFERENCE_CURRENT_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }

    return result;
  }

  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus storedStatus = readStatus(context);
    // EXPANDING counts as loading too, so isLoading is true for either state.
    return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Return true if the current playlist is busy expanding or saving.
   */
  static boolean isBusy(ContextWrapper context) {
    final PlaylistStatus storedStatus = readStatus(context);
    return (storedStatus == PlaylistStatus.EXPANDING || storedStatus == PlaylistStatus.SAVING);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast from this service goes through the app-local LocalBroadcastManager, so
    // receivers must register with that same manager.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Destruction marks a loader that is still reading or writing as cancelled unless the status
    // is SAVING, and cancels an expander that has started or is running.
    if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting()))
      playlistLoader.state = Playlist.Loader.LoadState.CANCELLED;

    if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isRunning()))
      playlistExpander.cancel();

    // todo: reset status to something useful?
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // The status is set before the filename is checked, so readers see LOADING even for a
        // request that fails immediately afterwards.
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // createLoadIntent always sends 0 here, which turns the age check off.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day by default

        // a playlist can only be loaded from a given file name
        final Playlist loadedPlaylist;
        if (filename != null && !"".equals(filename))
          loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);

          broadcastError(filename, null);
          return;
        }

        // Cancellation is checked only after the load returns, and any cancel flag wins over a
        // loaded result: the playlist is dropped and the error broadcast carries
        // CANCELLED_LOADING.
        if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else if (loadedPlaylist != null) {
          if (loadedPlaylist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The static current playlist is replaced only by a load that succeeded and was not
            // cancelled.
            currentPlaylist = loadedPlaylist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
            broadcastManager.sendBroadcast(broadcast);
          }
        } else {
          // EXTRA_STATUS carries whatever status loadPlaylist left, such as STALE or NOT_FOUND, so
          // receivers can tell why nothing was loaded.
          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra(EXTRA_STATUS, status.name());
          broadcast.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcast);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // A local snapshot of the static playlist, so the whole expand works on one instance even
        // if another thread replaces currentPlaylist meanwhile.
        final Playlist playlist = currentPlaylist;
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        final String playlistId = playlist.id;
        Playlist newPlaylist = null;

        // Each of the four extras is the id of a string-array resource, defaulting to 0 when
        // absent; their contents go to addTracks as files, titles, descriptions and types.
        final int xmlFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int xmlTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int xmlDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int xmlTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // An empty filename turns the follow-up save off here; a null filename passes this test,
        // and savePlaylist then reports ERROR_SAVING.
        final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        // check to see if CANCEL flag has been set
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
        } else if (playlist != null) {
          Resources r = getResources();
          if (r != null) {
            playlistExpander = new Playlist.Expander(playlist.id, playlist.name);
            if (playlistExpander != null) {
              String[] files = r.getStringArray(xmlFilesResId);
              String[] titles = r.getStringArray(xmlTitlesResId);
              String[] descriptions = r.getStringArray(xmlDescriptionsResId);
              String[] types = r.getStringArray(xmlTrackTypesResId);

              // set new playlist's properties
              playlistExpander.description = playlist.description;
              playlistExpander.author = playlist.author;
              playlistExpander.imageUri = playlist.imageUri;
              playlistExpander.category = playlist.category;

              newPlaylist = playlistExpander
                  .addTracks(files, titles, descriptions, types)
                  .build();
            }
          }
        }

        // A cancel on the expander takes priority over any playlist it managed to build.
        if (playlistExpander != null && playlistExpander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if (newPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);

          // AudioService is called with the old playlist before currentPlaylist is switched to the
          // new one.
          AudioService.onPlaylistExpanded(playlist);

          currentPlaylist = newPlaylist;
          if (currentPlaylist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
            broadcastManager.sendBroadcast(broadcast);
          }

          // we're done expanding: save?
          if (saveAfterExpanding) {
            // The save runs on this same worker thread, so it finishes before the next queued
            // intent is handled, and its status replaces EXPANDED.
            savePlaylist(newPlaylist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is current at this moment; with no playlist or no filename,
        // savePlaylist reports ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // nothing -- let onStartCommand() do the work
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread before the intent is queued, so a cancel takes effect
    // while earlier intents are still being handled instead of waiting its turn.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true; // this causes onHandleIntent() to abort, later

      // immediately cancel the playlist loader or expander task, if it's running; a write in
      // progress is left alone, as in onDestroy
      if (playlistLoader != null && status != PlaylistStatus.SAVING) {
        playlistLoader.state = Playlist.Loader.LoadState.CANCELLED;
      }

      if (playlistExpander != null) {
        playlistExpander.cancel();
      }

      // stop service
      stopSelf();
    }

    // The cancel intent is still queued through the superclass, and onHandleIntent does nothing
    // with it.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Load a playlist from the specified URI; returns null if it could not be loaded or is too old.
   */
  private Playlist loadPlaylist(String uri, long maxAgeMilliseconds) {
    Playlist result = null;

    playlistLoader = new Playlist.Loader();

    if (playlistLoader != null) {
      try {
        // The start time is taken before reading, so the age is measured from when the load began.
        long start = System.currentTimeMillis();

        playlistLoader.read(this, uri);

        if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
          // just return "null", with the failure in the status
          if (playlistLoader.isFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        } else {
          // compare the loader's last-modified time to the start time
          long elapsedMilliSeconds = start - playlistLoader.lastModified;

          if (maxAgeMilliseconds > 0L && (elapsedMilliSeconds < 0L || elapsedMilliSeconds > maxAgeMilliseconds)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            result = playlistLoader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // loadPlaylist itself never touches currentPlaylist; onHandleIntent sets it after the
            // cancel checks.
            AudioService.onPlaylistLoaded(result);
          }
        }
      } catch (FileNotFoundException e) {
        // FileNotFoundException is caught before its superclass IOException, so a missing file
        // gets its own NOT_FOUND status.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return result;
  }

  /** Private method to save specified playlist to the specified filename. */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && (filename != null && !"".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);

      // The writer replaces any earlier loader reference, and onStartCommand and onDestroy leave
      // it alone while the status is SAVING.
      playlistLoader = new Playlist.Loader(playlist);

      if (playlistLoader == null) {
        return;
      }

      try {
        playlistLoader.write(this, filename);
        // Success returns early and skips the error path below.
        setStatus(PlaylistStatus.SAVED);

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);

        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    // if we got here, there was nothing to save or the file could not be written
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;

    // store the updated status in our preferences file
    SharedPreferences p = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (p != null) {
      SharedPreferences.Editor pe = p.edit();
      if (pe != null) {
        pe.putString(PREFERENCE_CURRENT_PLAYLIST_STATUS, newStatus.name());
        // commit writes synchronously, so the stored status is updated before this method returns.
        pe.commit();
      }
    }
  }

  private void broadcastError(String filename, String id) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Receivers learn the cause from EXTRA_STATUS, which holds the status set just before the
    // call; filename and id are added only when non-null.
    broadcast.putExtra(EXTRA_STATUS, status.name());

    if (filename != null)
      broadcast.putExtra(EXTRA_FILENAME, filename);
    if (id != null)
      broadcast.putExtra(EXTRA_PLAYLIST_ID, id);

    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Replaces the static playlist directly, without a broadcast or a status change.
   */
  static void setCurrentPlaylist(Playlist newPlaylist) {
    currentPlaylist = newPlaylist;
  }
}
