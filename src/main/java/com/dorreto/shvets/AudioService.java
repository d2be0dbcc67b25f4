package com.dorreto.shvets;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a screen's playlist with MediaPlayer, follows it from track to track, and reports its
 * state, text, position and errors through local broadcasts.
 */
public class AudioService extends Service
    implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    /** The player's state; the names go out in STATE_CHANGED broadcasts. */
    public enum State {
        Preparing,
        Paused,
        Playing,
        Stopped
    }

    static final String ACTION_PLAY = "com.example.player.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.example.player.audio.action.PAUSE";
    static final String ACTION_STOP = "com.example.player.audio.action.STOP";
    static final String ACTION_NEXT = "com.example.player.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.example.player.audio.action.PREVIOUS";

    static final String EXTRA_TRACK_INDEX = "com.example.player.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.example.player.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.example.player.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX =
            "com.example.player.extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = "com.example.player.extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.example.player.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.example.player.extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.example.player.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "com.example.player.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.example.player.extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = "com.example.player.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.example.player.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.example.player.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.example.player.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.example.player.broadcast.ERROR";

    // The playlist managers' status extra, read from their failure broadcasts.
    private static final String EXTRA_MANAGER_STATUS = "com.example.player.PlaylistManager.extra.STATUS";

    private static final long POSITION_INTERVAL_MILLIS = 1000L;

    /** The running instance, for the managers' static calls; set in onCreate, cleared in onDestroy. */
    private static AudioService instance;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Failures since the last request or the last track that started. */
    public int errorCount = 0;

    /**
     * Set on a track's natural end and cleared by a new request, so only automatic advances skip
     * failed tracks.
     */
    private boolean continuePlayback = false;

    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private State state = State.Stopped;
    private int playerType = 0;

    private MediaPlayer mediaPlayer;

    private LocalBroadcastManager broadcastManager;

    /** A PLAY for a playlist this service does not hold, waiting for its manager to load it. */
    private String pendingPlaylistId;
    /**
     * -1 while no PLAY is waiting.
     */
    private int pendingTrackIndex = -1;
    private String pendingTitle;
    private BroadcastReceiver managerReceiver;

    private final Runnable positionUpdater = new Runnable() {

        @Override
        public void run() {
            // The chain ends by itself once playback leaves Playing.
            if (state == State.Playing) {
                sendPosition();
                mainHandler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    //
    // Calls from the playlist managers (on their worker thread)
    //

    /** A manager has loaded a playlist; the service hands over a PLAY waiting for it. */
    public static void onPlaylistLoaded(final Playlist loadedPlaylist) {
        // Posted so it runs on the main thread, where instance can be null by the time it runs.
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                if (instance != null && loadedPlaylist != null) {
                    instance.takeLoadedPlaylist(loadedPlaylist);
                }
            }
        });
    }

    /**
     * A manager has expanded a playlist into a new one. The service is told about the playlist
     * that was expanded, which its own copy now lags behind.
     */
    public static void onPlaylistExpanded(final Playlist expandedPlaylist) {
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                if (instance != null && expandedPlaylist != null) {
                    instance.dropExpandedPlaylist(expandedPlaylist);
                }
            }
        });
    }

    //
    // Service
    //

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind without the extra keeps the player type already set.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            clearPendingPlay();
            pause();
        } else if (ACTION_STOP.equals(action)) {
            clearPendingPlay();
            stop();
            stopSelf();
        } else if (ACTION_NEXT.equals(action)) {
            clearPendingPlay();
            if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                followPlaylist();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            clearPendingPlay();
            if (playlist != null) {
                playlist.moveToPrevious();
                followPlaylist();
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        clearPendingPlay();
        // The updater is removed before the player is released, and instance is cleared only if no
        // newer instance has replaced it.
        mainHandler.removeCallbacks(positionUpdater);
        releasePlayer();
        if (instance == this) {
            instance = null;
        }

        super.onDestroy();
    }

    //
    // What the screens call
    //

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether a failed track is skipped for the next one instead of stopping playback. */
    public void setContinuePlayback(boolean continuePlayback) {
        this.continuePlayback = continuePlayback;
    }

    public State getState() {
        return state;
    }

    /** A track is loaded: preparing, playing or paused. */
    public boolean isActive() {
        return state != State.Stopped;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    /** The current track is played from a URL rather than from the app's assets. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The position in milliseconds, or -1 while no track is prepared. */
    public int getCurrentPosition() {
        if (mediaPlayer != null && (state == State.Playing || state == State.Paused)) {
            return mediaPlayer.getCurrentPosition();
        }
        return -1;
    }

    /** The track's length in milliseconds, or -1 while no track is prepared. */
    public int getDuration() {
        if (mediaPlayer != null && (state == State.Playing || state == State.Paused)) {
            return mediaPlayer.getDuration();
        }
        return -1;
    }

    public void seekTo(int position) {
        if (mediaPlayer != null && (state == State.Playing || state == State.Paused)) {
            mediaPlayer.seekTo(position);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
    }

    //
    // MediaPlayer callbacks
    //

    @Override
    public void onPrepared(MediaPlayer player) {
        // Ignores a callback from a player that has since been replaced.
        if (player != mediaPlayer) {
            return;
        }

        // Failures are counted from the last track that actually started.
        errorCount = 0;
        player.start();
        setState(State.Playing);
        startPositionUpdates();
    }

    /** At a track's end the playlist decides what comes next, following its repeat mode. */
    @Override
    public void onCompletion(MediaPlayer player) {
        if (player != mediaPlayer) {
            return;
        }

        mainHandler.removeCallbacks(positionUpdater);
        releasePlayer();

        // A natural end is an automatic advance, so a next track that fails is skipped.
        continuePlayback = true;
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        if (player == mediaPlayer) {
            onPlaybackFailed("Unable to play " + nowPlayingText + " (" + what + ", " + extra + ")");
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    //
    // Playback
    //

    /**
     * A PLAY that names a playlist this service does not hold asks that playlist's manager to
     * load it, and plays once onPlaylistLoaded hands it over.
     */
    private void handlePlay(Intent intent) {
        // Only one PLAY waits at a time; an earlier wait and its receiver are dropped.
        clearPendingPlay();

        // Without the extra, the playlist's current track, or 0 when no playlist is held.
        int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX,
                (playlist != null ? playlist.getCurrentIndex() : 0));
        String title = intent.getStringExtra(EXTRA_TITLE);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

        if (playlistId != null && (playlist == null || ! playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

            pendingPlaylistId = playlistId;
            pendingTrackIndex = trackIndex;
            pendingTitle = title;
            watchPlaylistManager(intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX));

            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                clearPendingPlay();
                sendError(getString(R.string.error_no_playlist));
            }
            return;
        }

        // With no playlist, play reports error_no_playlist.
        play(findTrack(playlist, trackIndex, title));
    }

    private void takeLoadedPlaylist(Playlist loadedPlaylist) {
        // A loaded playlist that matches neither the waiting PLAY nor the held playlist is
        // ignored.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loadedPlaylist.id)) {
            int trackIndex = findTrack(loadedPlaylist, pendingTrackIndex, pendingTitle);
            clearPendingPlay();

            // A new request: failures count from here, and a failure stops rather than skips.
            errorCount = 0;
            continuePlayback = false;
            playlist = loadedPlaylist;
            play(trackIndex);
        } else if (playlist != null && playlist.isSameAs(loadedPlaylist)) {
            // The fresh copy replaces ours, pointing at the track that is playing.
            if (currentItem != null) {
                // Looked up by uri and title first, then by uri alone; if both miss, the fresh
                // copy keeps its own current index.
                int index = loadedPlaylist.indexOf(currentItem);
                if (index == -1) {
                    index = loadedPlaylist.indexOfUri(currentItem.uri);
                }
                if (loadedPlaylist.isValidIndex(index)) {
                    loadedPlaylist.setCurrentIndex(index);
                }
            }
            loadedPlaylist.state = state;
            playlist = loadedPlaylist;
        }
    }

    /**
     * A stopped service lets go of a playlist that has been expanded, so the next screen to bind
     * hands it the expanded one instead of taking over the old copy. A track that is loaded keeps
     * its playlist until a screen passes on the new one.
     */
    private void dropExpandedPlaylist(Playlist expandedPlaylist) {
        if (state == State.Stopped && playlist != null && playlist.isSameAs(expandedPlaylist)) {
            playlist = null;
        }
    }

    /**
     * The index, unless a title is given and the track there has another one (the playlist has
     * changed since the request was made); then the first track with that title, if any.
     */
    private static int findTrack(Playlist list, int trackIndex, String title) {
        // Without a title the index is returned unchecked; play rejects it if it is out of range.
        if (list == null || title == null || title.length() == 0) {
            return trackIndex;
        }

        // Example: title "B", index 0 holds "A" and index 2 holds "B": 2 is returned.
        AudioItem item = (list.isValidIndex(trackIndex) ? list.getItem(trackIndex) : null);
        if (item != null && title.equals(item.title)) {
            return trackIndex;
        }

        int count = list.size();
        for (int i = 0; i < count; i++) {
            AudioItem candidate = list.getItem(i);
            if (candidate != null && title.equals(candidate.title)) {
                return i;
            }
        }
        // No track with that title: the index as given.
        return trackIndex;
    }

    /**
     * Plays the playlist's track at the index. The track already loaded resumes if paused and
     * carries on if playing or preparing.
     */
    private void play(int trackIndex) {
        if (playlist == null) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        if (! playlist.isValidIndex(trackIndex)) {
            sendError(getString(R.string.error_could_not_get_selected_item));
            return;
        }

        // The playlist moves to the index even when the same track keeps playing below.
        playlist.setCurrentIndex(trackIndex);
        AudioItem item = playlist.getItem(trackIndex);

        if (mediaPlayer != null && state != State.Stopped && AudioItem.areSame(item, currentItem)) {
            if (state == State.Paused) {
                mediaPlayer.start();
                setState(State.Playing);
                startPositionUpdates();
            } else {
                // Nothing changes; the state is sent again so the requesting screen updates.
                setState(state);
            }
            return;
        }

        prepare(item);
    }

    /** After NEXT or PREVIOUS: a loaded track gives way to the playlist's new current one. */
    private void followPlaylist() {
        if (state != State.Stopped) {
            releasePlayer();
            // NEXT and PREVIOUS are new requests, so a track that fails after them stops playback.
            errorCount = 0;
            continuePlayback = false;
            play(playlist.getCurrentIndex());
        } else {
            sendAction(BROADCAST_TRACK_CHANGED);
            // The screens re-mark their list on a state broadcast, not on TRACK_CHANGED.
            setState(state);
        }
    }

    private void prepare(AudioItem item) {
        // The old player and its position updates end before the new track is announced.
        releasePlayer();
        mainHandler.removeCallbacks(positionUpdater);

        currentItem = item;
        nowPlayingText = textOf(item);
        sendAction(BROADCAST_TRACK_CHANGED);
        sendNowPlayingText();
        setState(State.Preparing);

        MediaPlayer player = new MediaPlayer();
        // Set before setup, so this player's callbacks pass the check in onPrepared and friends,
        // and a failure below releases it.
        mediaPlayer = player;
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try {
            if (item.isAsset()) {
                String assetPath = item.uri;
                // playlist is not null here; play checked it. Example: folder "rock" and uri
                // "a.mp3" give "rock/a.mp3".
                String assetFolder = playlist.folder;
                // Asset paths are relative to the playlist folder when one is set.
                if (assetFolder != null && ! "".equals(assetFolder)) {
                    assetPath = assetFolder + '/' + assetPath;
                }

                AssetFileDescriptor assetFd = getAssets().openFd(assetPath);
                try {
                    player.setDataSource(assetFd.getFileDescriptor(),
                            assetFd.getStartOffset(), assetFd.getLength());
                } finally {
                    // MediaPlayer does not need the descriptor after setDataSource returns; it is
                    // closed even when that call throws.
                    assetFd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }

            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            onPlaybackFailed("Unable to play " + nowPlayingText + ": " + e.getMessage());
        }
    }

    /**
     * Counts the failure and reports it. When playback was carrying on by itself the next track
     * is tried, until every track of the playlist has failed; otherwise playback stops.
     */
    private void onPlaybackFailed(String message) {
        errorCount++;
        releasePlayer();
        mainHandler.removeCallbacks(positionUpdater);

        // Example: with 3 tracks, the third failure in a row makes errorCount 3, which is not
        // below 3, so playback stops.
        if (continuePlayback && playlist != null && errorCount < playlist.size()
                && playlist.moveToNext(Playlist.AdvanceReason.COMPLETED)) {
            // The error goes out before the next track's TRACK_CHANGED.
            sendError(message);
            play(playlist.getCurrentIndex());
        } else {
            setState(State.Stopped);
            // Sent after the state, whose Stopped handling blanks the screen's title.
            sendError(message);
        }
    }

    private void pause() {
        // Only a playing track pauses; a PAUSE while preparing does nothing.
        if (mediaPlayer != null && state == State.Playing) {
            mediaPlayer.pause();
            mainHandler.removeCallbacks(positionUpdater);
            setState(State.Paused);
            // A last position after pausing, so screens show where playback stopped.
            sendPosition();
        }
    }

    private void stop() {
        mainHandler.removeCallbacks(positionUpdater);
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            MediaPlayer player = mediaPlayer;
            // Cleared and unhooked before release, so no callback from the released player reaches
            // this service.
            mediaPlayer = null;
            player.setOnPreparedListener(null);
            player.setOnCompletionListener(null);
            player.setOnErrorListener(null);
            player.release();
        }
    }

    private void startPositionUpdates() {
        // Removed first so that only one update chain is ever running.
        mainHandler.removeCallbacks(positionUpdater);
        mainHandler.post(positionUpdater);
    }

    /** The title, or the uri of a track without one. */
    private static String textOf(AudioItem item) {
        if (item == null) {
            return "";
        }
        if (item.title != null && item.title.length() > 0) {
            return item.title;
        }
        return (item.uri != null ? item.uri : "");
    }

    //
    // Waiting for a playlist manager
    //

    /**
     * While a PLAY waits for its playlist, a manager's report that the playlist could not be
     * loaded ends the wait.
     */
    private void watchPlaylistManager(final String managerPrefix) {
        // The prefix must end with its own separator: "p." gives "p.broadcast.ERROR".
        final String notLoadedAction = managerPrefix + "broadcast.PLAYLIST_NOT_LOADED";
        final String errorAction = managerPrefix + "broadcast.ERROR";

        IntentFilter filter = new IntentFilter(notLoadedAction);
        filter.addAction(errorAction);
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        managerReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA_MANAGER_STATUS);
                // An ERROR broadcast ends the wait only when its status is ERROR_LOADING or
                // CANCELLED_LOADING.
                boolean loadFailed = notLoadedAction.equals(intent.getAction())
                        || PlaylistStatus.ERROR_LOADING.name().equals(status)
                        || PlaylistStatus.CANCELLED_LOADING.name().equals(status);

                if (loadFailed && pendingPlaylistId != null) {
                    // Kept before clearPendingPlay clears it.
                    String title = pendingTitle;
                    clearPendingPlay();
                    sendError(title != null && title.length() > 0
                            ? "Unable to play " + title + ": " + getString(R.string.error_no_playlist)
                            : getString(R.string.error_no_playlist));
                }
            }
        };
        broadcastManager.registerReceiver(managerReceiver, filter);
    }

    private void clearPendingPlay() {
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        pendingTitle = null;

        // Can be called with nothing waiting; a receiver is unregistered only once.
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    //
    // Broadcasts
    //

    private void setState(State newState) {
        state = newState;
        // The playlist's state mirrors the player's, for screens that read it from the playlist.
        if (playlist != null) {
            playlist.state = newState;
        }

        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendNowPlayingText() {
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPosition() {
        Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendAction(String action) {
        broadcastManager.sendBroadcast(newBroadcast(action));
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
