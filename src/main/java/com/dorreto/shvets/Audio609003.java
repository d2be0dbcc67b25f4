/*
 * Runs an Android screen that lists the tracks of one playlist, plays them through a bound
 * AudioService and tracks local copies through a bound AudioCacheService. When the playlist is
 * expandable it is loaded or expanded by the Audio609003_PlaylistManager service, which reports
 * back by local broadcasts to PlaylistManagerReceiver; otherwise it is built in place from
 * resource arrays. Playback changes reach AudioServiceReceiver by broadcast too. The fields
 * playlist, audioService and audioCacheService are the shared state, and on connect the activity
 * and the service reconcile their playlists, sometimes adopting one shared instance. onStart binds
 * both services and registers the receivers, the connection callbacks refresh the UI and run any
 * pending autoplay, and onStop saves, unbinds and unregisters in turn.
 */
package com.dorreto.shvets;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio609003 extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.PlaylistItemClickListener,
        PlaylistAdapter.PlaylistContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * One checker instance is shared by all instances of this activity; isParentReachable asks it
     * whether the parent screen can be reached, passing the string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The activity's own playlist. It is replaced whenever the playlist manager reports a load or
     * expansion, and on service connect it may be swapped for the service's instance so that both
     * sides share one object and one current index.
     */
    private Playlist playlist;

    /**
     * Holds the ringtone request (1 ringtone, 2 notification, 3 alarm) while a permission dialog
     * or the write-settings screen is open; -1 means nothing is pending, and every exit path of
     * those dialogs resets it to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index paired with pendingRequestCode. onRequestPermissionsResult and onActivityResult
     * read it back after the system returns, so it must be set before any permission request is
     * made.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Last toolbar swatch colour with a value other than -1, also painted behind the music
     * controls bar in onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can outlive a
     * disconnect; serviceBound tells whether the connection is live.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called until onStop. It stops onStart from binding twice
     * while a connection is still in flight, and lets onStop unbind a request whose callback has
     * not arrived yet.
     */
    private boolean bindRequested = false;

    private AudioCacheService audioCacheService;
    /**
     * Holds the return value of bindService, so it is already true before the connection callback
     * fires; onServiceDisconnected and onStop set it back to false.
     */
    private boolean cacheBound = false;
    private CacheEventListener cacheSession;

    /**
     * The three receivers are created and registered in onStart only when null and are nulled
     * again in onStop, which keeps registration to one per started period.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * View references are looked up lazily; seekBar and titleView are nulled in onStop and
     * refreshUi fetches seekBar again on each call.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One Toast is created on first use and reused, so each showToast call replaces the text of
     * that same toast.
     */
    private Toast toast = null;

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Tint for play, pause, prev and next, the title and the time labels; applyThemeColors
     * replaces the initial value from the toolbar theme or swatch.
     */
    private int colorActive = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyThemeColors derives
     * it from colorActive.
     */
    private int colorInactive = -536870913;

    /**
     * The three menu flags gate both the entries buildContextMenu adds and the matching branches
     * of onContextItemSelected, so a disabled entry cannot be acted on even if its group id
     * arrives.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;

    /**
     * shareMenuEnabled controls the per-track share entry in the context menu; shareActionEnabled
     * controls the toolbar share action in onCreateOptionsMenu.
     */
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when the track arrays describe a playlist that the manager service must load or expand
     * instead of one built inline; saved in instance state and checked again in onRestart and
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * Start playing the first track once both the playlist and the service are available; consumed
     * and cleared by whichever of onServiceConnected or refreshPlaylistView sees both first.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. It takes priority over
     * autoPlayPending and is reset to -1 once used, so autoplay happens only once per launch.
     */
    private int autoPlayTrack = -1;
    /**
     * Remembers that the refresh spinner should be showing while the menu item does not exist yet;
     * onCreateOptionsMenu applies it once the item is inflated.
     */
    private boolean progressRunning;
    /**
     * Whether the refresh menu item is kept at all; when false, onCreateOptionsMenu removes it.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    /**
     * Set when the framework asks for a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;

    private CacheSyncTask cacheTask;
    /**
     * Last text passed to setTitleText, read even when the view is missing. Several branches
     * compare it with the no_track string to decide whether a newer title may overwrite it; it is
     * saved as StatusText.
     */
    private String currentTitle;

    /**
     * Visibility to apply on the next blink tick; it flips after each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created when the activity is constructed, so posted runnables run on that thread; background
     * info lookups use it to get back to the UI.
     */
    private final Handler handler = new Handler();

    /**
     * True while the track-info dialog is open; the dialog's OK and cancel listeners clear it, and
     * it survives recreation through instance state.
     */
    boolean showingTrackInfo;
    /**
     * Root view of the info dialog, kept from onCreateDialog so refreshTrackInfoViews and
     * onSaveInstanceState can reach its children.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, captured on save and reapplied after the description
     * text is set.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info lookup is in progress while the progress dialog is up; non-null after
     * recreation means the lookup is restarted by onPrepareDialog.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running lookup task, kept so it can be cancelled from the progress dialog and in onDestroy.
     */
    MetadataTask trackInfoTask;
    /**
     * A stream uri compared by hasNewBadHtml; it is saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * -1 means not yet read; onCreate fills it from AccentColorHelper, and share text falls back
     * to a name derived from it.
     */
    int accentColor = -1;

    /**
     * Connection to AudioService; bound from onStart and from playTrackAt, unbound in onStop.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder boundService) {
            // The binder exposes the service instance through serviceReference; the later
            // audioService null checks guard against the case where get() returns null.
            audioService = (AudioService)((ServiceBinder)boundService).serviceReference.get();
            serviceBound = true;

            // Redraw first so the seek bar, times and buttons reflect the service before playlists
            // are reconciled.
            refreshUi();

            // A service already paused on this playlist gets the blinking time display at once
            // instead of waiting for the next state broadcast.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.State.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Reconcile the two playlists: an empty service gets ours, a service holding the same
            // playlist donates its instance to the activity and adapter, and a service on a
            // different playlist is left as it is.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Each hand-over clears the service's error count and turns off continued
                    // playback.
                    audioService.errorCount = 0;
                    audioService.setContinuePlayback(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Adopting the service's instance means index changes made by the service show
                    // up in the list without copying.
                    playlist = servicePlaylist;
                    audioService.errorCount = 0;
                    audioService.setContinuePlayback(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit AutoPlayTrack index wins over the generic pending flag; both are
                // cleared so a later reconnect does not replay the track.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are drawn from the saved preferences, which getShuffleMode and
            // getRepeatMode read before any fallback.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its old reference until onDestroy, so code
            // testing audioService alone can still reach a disconnected service.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; each successful connection starts a fresh CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder boundService) {
            audioCacheService = (AudioCacheService)((ServiceBinder)boundService).serviceReference.get();
            cacheBound = true;

            // The cache service is switched to the file audio_cache.dat and then loadIfMissing is
            // called with this activity's own file name.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadIfMissing("Audio609003_cache.dat");

            // The task reads playlist and both services through activity, so that field is set
            // before execute; onStop cancels the task through cacheTask.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio609003.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The cache service reference itself stays set after a disconnect; only the flag and
            // cacheSession change.
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Each run flips the current-time label between visible and invisible. BlinkHandler is started
     * when playback pauses and stopped by stopBlinking, which also leaves the label visible.
     */
    private BlinkHandler blinker = new BlinkHandler(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ?
                        View.VISIBLE : View.INVISIBLE);
                // The toggle changes only when the view exists, so a missing view does not advance
                // the blink phase.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, moving the seek bar and the current-time
     * label.
     */
    private Runnable seekUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();
                // A position of -1 shows the text 0:00, while the seek bar receives the -1 as its
                // progress.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }

                // The runnable reposts itself only while the service plays, so the polling chain
                // ends by itself after a pause or stop; refreshUi restarts it.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds share text for one item: the title followed by any artist, album and year in
     * parentheses, then the uri when hasShareUri is true, or just the uri when there is no title,
     * all formatted into the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        // A null item still yields the listening_to string, formatted with empty text.
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parts join with commas inside one pair of parentheses; for title Song, artist A
                // and album B the text is Song (A, B), and with only an album B and a year Y it is
                // Song (B, Y).
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                nowPlayingText = title;

                // The uri is appended with a separating space, so a shareable item titled Song
                // becomes Song followed by a space and its uri.
                if (item.hasShareUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlayingText = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Sets a ringtone once external storage can be written. The request is parked in
     * pendingRequestCode and pendingTrackIndex, then it runs at once if the permission is held, or
     * after the system permission flow, which reports to onRequestPermissionsResult with the same
     * request code.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Without WRITE_EXTERNAL_STORAGE the work is deferred; with it, the switch below does the
        // work inline.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, a confirm dialog explains the need first,
            // and only its OK button asks for the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The same listener serves both buttons, so it switches on which
                                // button was pressed.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }

                                    // The pending values stay set on OK because
                                    // onRequestPermissionsResult reads pendingTrackIndex after the
                                    // system dialog closes.
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio609003.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }

                                    // Any other button clears the pending request, the same as
                                    // Cancel.
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            // Dismissing the dialog with back or an outside tap clears the request
                            // too, so a stale index is never used later.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No rationale needed: ask directly, using the ringtone code as the request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes 1, 2 and 3 are the same numbers as the context-menu group ids and map to the
            // three RingtoneManager types; other codes do nothing.
            switch (requestCode) {
                case 1: {
                    setRingtoneForType(trackIndex, RingtoneManager.TYPE_RINGTONE);

                    break;
                }

                case 2: {
                    setRingtoneForType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);

                    break;
                }

                case 3: {
                    setRingtoneForType(trackIndex, RingtoneManager.TYPE_ALARM);

                    break;
                }

                default: {
                    break;
                }
            }

            // The direct path finishes here, so the pending values are cleared at once.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAgeMillis as the
     * maximum age. The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the receiver expands the playlist when loading fails.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent loadPlaylistIntent = new Intent("com.example.player.Audio609003.PlaylistManager.action.LOAD", null,
                this, Audio609003_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.example.player.PlaylistManager.extra.FILENAME",
                "Audio609003_playlist.json");
        loadPlaylistIntent.putExtra("com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        // The file name matches the one expandPlaylist and savePlaylist pass, so all three actions
        // work on the same stored playlist.
        startService(loadPlaylistIntent);
    }

    /**
     * Completes a stream-info lookup: clears the lookup state, then on the handler's thread swaps
     * the progress dialog for the info dialog with text built from the stream status.
     */
    void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        // Posting moves the dialog work onto the handler's thread, as the caller may run
        // elsewhere.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing dialog 3 discards the progress dialog, so the next lookup creates
                    // it fresh through onCreateDialog.
                    removeDialog(3);

                    String shoutcast = "";
                    // info is compared by reference with ShoutcastInfo.empty(); the empty instance
                    // and null both skip the stream details and show only the item title.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");

                        String trackTitle;
                        // A stream title is placed under the track title after a blank line, using
                        // the platform line separator.
                        if (info.getStreamTitle().length() > 0) {
                            trackTitle = item.title + newLine + newLine + info.getStreamTitle();
                        } else {
                            trackTitle = item.title;
                        }

                        trackInfoTitle = trackTitle;

                        // A non-zero status reads as online and zero as offline.
                        if (info.status != 0) {
                            shoutcast = getString(R.string.metadata_status_online);
                        } else {
                            shoutcast = getString(R.string.metadata_status_offline);
                        }
                        // Each listener and bitrate figure goes on its own line below the status,
                        // so the section reads as one line per value.
                        shoutcast += newLine +
                                        getString(R.string.metadata_current_listeners,
                                                info.currentListeners, info.uniqueListeners);
                        shoutcast += newLine +
                                        getString(R.string.metadata_peak_listeners,
                                                info.peakListeners);
                        shoutcast += newLine +
                                        getString(R.string.metadata_max_listeners,
                                                info.maxListeners);
                        shoutcast += newLine +
                                        getString(R.string.metadata_bitrate,
                                                info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;

                    // Stream lookups carry no artist, album or year, so these are emptied and
                    // refreshTrackInfoViews hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // The description comes from the playlist item, not from the stream.
                    trackInfoDescription = item.description;

                    // A new result always opens the dialog at its top.
                    trackInfoScrollY = 0;

                    // Set before showDialog so onPrepareDialog fills the views for dialog 2.
                    showingTrackInfo = true;

                    showDialog(2);

                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Draws the shuffle button for a mode: SHUFFLE keeps the current drawable and takes
     * colorActive, while SEQUENTIAL and any other value set the shuffle icon with colorInactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int shuffleColor;

            switch (shuffleMode) {
                case SHUFFLE: {
                    shuffleColor = colorActive;

                    break;
                }

                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));

                    shuffleColor = colorInactive;
                    break;
                }

                // The default branch applies its tint and returns directly instead of falling
                // through to the shared tint below.
                default: {
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));

                    button.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            button.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity playlist, to the service playlist, to the indicator
     * and to the preferences, then shows the optional confirmation toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String confirmMessage) {
        // Switching to SHUFFLE reorders the activity playlist right away; switching to SEQUENTIAL
        // only changes the mode field here.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service playlist gets the same mode even when the activity has none.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service playlist is shuffled only when sharesOrderWith does not report it
            // sharing order with the activity's, which avoids a second reorder when both sides use
            // one instance.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && !(playlist != null && servicePlaylist.sharesOrderWith(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // The mode is stored by enum name under PLAYLIST_MODE, which getShuffleMode parses back
        // with valueOf.
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // commit writes synchronously, so a getShuffleMode call right after this already
                // sees the new value.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                
                editor.commit();
            }
        }

        // Menu-driven changes pass null and show no toast; button taps pass a message.
        if (confirmMessage != null && confirmMessage.length() > 0) {
            showToast(confirmMessage);
        }
    }

    /**
     * Draws the repeat indicator: ALL_TRACKS and ONE_TRACK use their own icons tinted colorActive,
     * while OFF and any other value show the plain repeat icon in colorInactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int repeatColor;

            switch (repeatMode) {
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(
                                                        R.drawable.ic_repeat_black_24dp));

                    imageView.setColorFilter(
                                    ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));

                    repeatColor = colorActive;
                    break;
                }

                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(
                                                        R.drawable.ic_repeat_one_black_24dp));

                    repeatColor = colorActive;
                    break;
                }

                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(
                                                        R.drawable.ic_repeat_black_24dp));

                    repeatColor = colorInactive;
                    break;
                }

                default: {
                    imageView.setImageDrawable(getResources().getDrawable(
                                                        R.drawable.ic_repeat_black_24dp));

                    imageView.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            imageView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service, the activity playlist, the indicator and the
     * REPEAT_MODE preference, then shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String confirmMessage) {
        // The service gets the mode through its setter, while the activity playlist only has its
        // field set.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());

                editor.commit();
            }
        }

        if (confirmMessage != null && confirmMessage.length() > 0) {
            showToast(confirmMessage);
        }
    }

    /**
     * Shows an OK/Cancel dialog; one click listener receives both buttons and the cancel listener
     * covers dismissal by back or an outside tap.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of the play and pause buttons: pause only when playback is requested and
     * the service is playing this activity's playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playRequested) {
        // A playing service on another playlist still shows the play button here, because this
        // screen cannot pause it.
        boolean playing = playRequested
                            && isPlayingCurrentPlaylist();
        
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml; while lastBadHtml is null, any
     * non-null uri counts as new.
     */
    private boolean hasNewBadHtml(String inputUrl) {
        return (inputUrl != null && !inputUrl.equals(lastBadHtml));
    }

    /**
     * Explains why system settings must be writable and, on OK, opens the write-settings screen;
     * onActivityResult with request code 50 then checks again and resumes
     * setRingtoneWithPermission with the parked values.
     */
    private void requestWriteSettingsPermission(final int requestCode,
                                                final int trackIndex) {

        // Parked before the dialog so both onActivityResult and the storage-permission step can
        // find the request afterwards.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel and any other button clear the pending request; only OK leaves it
                        // for onActivityResult.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent settingsIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                // The package: uri names which application's write-settings toggle
                                // the screen opens on.
                                settingsIntent.setData(Uri.parse("package:com.example.player"));

                                // Request code 50 is the value onActivityResult switches on.
                                startActivityForResult(settingsIntent, 50);
                                break;
                            }

                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Keeps the service's playlist in step with a newly loaded or expanded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing until the service is connected and there is a new playlist to hand over.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            // A service with no playlist simply receives the new one without index or state
            // mapping.
            if (currentPlaylist != null) {
                Playlist.ensureInitialized();

                // When the service playlist no longer matches the activity's, the hand-over only
                // goes ahead if it is the same playlist as the new one; otherwise the service
                // keeps playing its own list untouched.
                if (! currentPlaylist.matches(playlist)) {
                    if (! currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept when it still points at the item the service
                    // reports as current.
                    int playlistIndex = currentPlaylist.getCurrentIndex();
                    // If the index is -1 or points at another item, for example index 3 after the
                    // list was reordered, the playing item is searched for in the new playlist.
                    if (playlistIndex == -1
                            || ! AudioItem.areSame(
                                        currentPlaylist.getItem(playlistIndex),
                                        audioService.getCurrentItem())) {

                        AudioItem playingItem = audioService.getCurrentItem();

                        if (playingItem != null) {
                            // The item is found by identity first and then by uri, so a rebuilt
                            // list with fresh item objects still finds the track; when neither
                            // matches, the index stays -1.
                            playlistIndex = newPlaylist.indexOf(playingItem);
                            if (playlistIndex == -1) {
                                playlistIndex =
                                        newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }

                    // Only a valid index is applied, so -1 leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }

                // Copying the service state lets the new list show the current track as playing,
                // paused or stopped.
                newPlaylist.state = audioService.getState();
            }

            // The service always ends up holding the new playlist with a cleared error count when
            // it is connected.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Ignores null and empty text, so callers may pass an optional message directly.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets colorActive and colorInactive, then tints the transport controls, title and times with
     * the active colour and the two mode indicators with the inactive one.
     */
    private void applyThemeColors(int swatchColor) {
        // -1 means no swatch colour was supplied: the active colour then comes from the toolbar
        // theme attribute, and without that theme the previous colorActive is kept.
        if (swatchColor == -1) {
            int toolbarThemeId =
                    ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                swatchColor = ThemeUtils.getActiveColor(
                        ThemeUtils.obtainTheme(this, toolbarThemeId));

                colorActive = swatchColor;
            }
        } else {
            colorActive = swatchColor;
        }

        // The inactive colour defaults to the active one and is replaced only when the toolbar
        // theme can supply a derived inactive colour.
        colorInactive = colorActive;

        int toolbarThemeId =
                ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            colorInactive = ThemeUtils.getInactiveColor(
                    ThemeUtils.obtainTheme(this, toolbarThemeId), colorActive);
        }

        // Each view is looked up and tinted only when present, so layouts without one of the
        // controls are skipped silently.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
        }

        TextView view = (TextView)findViewById(R.id.track_title);
        if (view != null) {
            view.setTextColor(colorActive);
        }

        view = (TextView)findViewById(R.id.time_current);
        if (view != null) {
            view.setTextColor(colorActive);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
        }

        // The indicators get colorInactive here; updateShuffleIndicator and updateRepeatIndicator
        // later retint them by their mode.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
        }

        view = (TextView)findViewById(R.id.time_total);
        if (view != null) {
            view.setTextColor(colorActive);
        }
    }

    /**
     * Hands one track to SetRingtoneService for a RingtoneManager type, after checks that each end
     * in a long toast: external storage must be mounted, a playlist and item must exist, the item
     * must not be a live stream, and a phone ringtone needs a cellular radio.
     */
    private void setRingtoneForType(int trackIndex, int ringtoneType) {
        // The storage check comes first, so with no mounted storage the playlist is not consulted
        // at all.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    // Live streams have no file to copy, so they are refused with a message naming
                    // the ringtone type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs a radio; notification and alarm sounds go
                        // ahead on devices without one.
                        if (!isCellularAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The service receives the item, the playlist folder and the type, and
                            // reports back with RINGTONE_SET or ERROR broadcasts to
                            // SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.example.player.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.example.player.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.example.player.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);

                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                            getString(R.string.unable_to_set_no_external_storage,
                                    getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the total-time label on first use and keeps it.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Starts playing a list position: moves the activity playlist's cursor, hands the playlist to
     * the service and sends a play intent carrying TRACK_INDEX.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The adapter's item decides whether anything plays; without an adapter or an item at that
        // position only the playlist cursor moves.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(position) : null);
        if (item != null) {
            // Without a service reference nothing is sent; autoplay requests wait in autoPlayTrack
            // until onServiceConnected.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setContinuePlayback(false);

                // The action string comes from the service itself, so the intent matches whatever
                // play action that service class answers to.
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this,
                        audioService.getClass());

                playIntent.putExtra("com.example.player.extra.TRACK_INDEX", position);

                startService(playIntent);

                // Clearing titleView makes refreshUi fetch the title view again and replace the
                // title with the service's now-playing text.
                titleView = null;
                // After a disconnect the service reference remains but the connection is gone, so
                // the play intent is reused to bind again and the connection callback redraws;
                // otherwise the UI is redrawn at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshUi();
                }
            }
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Yields the string audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display strings; any other value throws
     * IllegalArgumentException, and the callers only pass those three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int ringtoneNameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                ringtoneNameId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                ringtoneNameId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                ringtoneNameId = R.string.alarm_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(ringtoneNameId);
    }

    /**
     * Records the title before touching the view, so currentTitle stays accurate even while the
     * view is missing, and onSaveInstanceState stores it.
     */
    private void setTitleText(String title) {
        currentTitle = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The manager service reads the playlist template from a static slot, so setCurrentPlaylist
     * must run before startService. The resulting playlist is saved to the same JSON file that
     * loadPlaylistWithMaxAge reads.
     */
    private void expandPlaylist() {
        // The application context is used for this intent while load and save use the activity.
        Intent expandPlaylistIntent = new Intent("com.example.player.Audio609003.PlaylistManager.action.EXPAND", null,
                                                getApplicationContext(), Audio609003_PlaylistManager.class);

        // The id matches the one onCreate gives the inline-built playlist, so both paths describe
        // the same playlist to isSameAs checks.
        Playlist.Expander expander = new Playlist.Expander(this);
        expander.id = "Audio609003/playlist_1046181_794668_609003";
        expander.refreshMode = Playlist.RefreshMode.AUTOMATIC;

        // Shuffle and repeat are taken from preferences so the expanded list keeps the user's
        // choice.
        expander.shuffleMode = getShuffleMode();

        expander.repeatMode = getRepeatMode();

        expander.ownerClassName = getClass().getName();

        Audio609003_PlaylistManager.setCurrentPlaylist(expander.build());

        // The manager builds tracks from the same four resource arrays onCreate uses for the
        // inline playlist.
        expandPlaylistIntent.putExtra("com.example.player.PlaylistManager.extra.FILES_RES_ID",
                                        R.array.Audio609003_track_files);

        expandPlaylistIntent.putExtra("com.example.player.PlaylistManager.extra.TITLES_RES_ID",
                                        R.array.Audio609003_track_titles);

        expandPlaylistIntent.putExtra("com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio609003_track_descriptions);

        expandPlaylistIntent.putExtra("com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                        R.array.Audio609003_track_types);

        expandPlaylistIntent.putExtra("com.example.player.PlaylistManager.extra.FILENAME",
                "Audio609003_playlist.json");

        // The expanded result is written to the JSON file right away, so a later LOAD can find it.
        expandPlaylistIntent.putExtra("com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandPlaylistIntent);

        // Shows the refresh spinner, or defers it until the menu exists; the PLAYLIST_EXPANDED
        // broadcast or an ERROR_EXPANDING status stops it.
        updateRefreshMenu();
    }

    /**
     * Puts the current playlist into the list, restores the saved scroll position and runs any
     * pending autoplay that the service is free to take.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap its playlist.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            // The activity passes itself as the three listeners, so row clicks and row context
            // menus come back to onPlaylistItemClick and buildContextMenu.
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio609003);

            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // listIndex lives in the activity-private preferences written by savePlaybackState, not in
        // the shared file getPrefs opens.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Autoplay needs both a playlist and a service; otherwise the flags stay set for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                // Autoplay starts only when the service is stopped, or paused on another playlist,
                // so reopening the screen never restarts a track that is already playing here.
                if (audioService.isStopped()
                        || (audioService.isPaused() &&
                                ! samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                // The request is cleared whether or not playback started, so it is tried once.
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() &&
                                ! samePlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Named preferences file that holds the PLAYLIST_MODE and REPEAT_MODE choices.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.example.player.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF. The playlist and service fallbacks apply
     * only when no preferences object is returned, because the string default already supplies a
     * name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            String repeatModeName =
                    sharedPreferences.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name());

            // valueOf throws IllegalArgumentException for a stored name that no enum constant has,
            // so only names written by setRepeatMode belong under this key.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same rule for shuffle: the PLAYLIST_MODE preference with SEQUENTIAL as the default, then the
     * playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            String shuffleModeName =
                    sharedPreferences.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the list scroll position and, when a playlist exists, its state name and current
     * index in the activity-private preferences; it does nothing while layoutManager is null.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is saved; -1, as when no row is fully visible, is stored
            // as 0.
            int listIndex =
                        layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex",
                            listIndex);
                    // State and index are written only alongside a playlist; without one, earlier
                    // values stay in the file.
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.state.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected and its playlist isSameAs this one; most playback
     * controls use it to decide whether to talk to the service or just to the local list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as cellular available; only an explicit PHONE_TYPE_NONE
     * reports false.
     */
    private boolean isCellularAvailable() {
        boolean cellularAvailable = true;

        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                cellularAvailable = false;
            }
        }

        return cellularAvailable;
    }

    /**
     * With the menu item present, a ProgressBar replaces its icon and the deferral flag is
     * cleared; without it, progressRunning asks onCreateOptionsMenu to show the spinner later.
     */
    private void updateRefreshMenu() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new ProgressBar(this));
            progressRunning = false;
		} else {
            progressRunning = true;
		}
    }

    /**
     * Restores the refresh icon and drops any deferred spinner, so a menu created later starts
     * idle.
     */
    private void stopRefreshMenu() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
		}
        progressRunning = false;
    }

    /**
     * Redraws the player controls from the service state; the seek bar is looked up on each call
     * because onStop clears the reference.
     */
    private void refreshUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // No service, or a service on another playlist, resets the controls to an idle state,
            // stops the blink and redraws the list, then returns early.
            if (audioService == null || ! isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // From here the service is known to be playing this playlist.
            seekBar.setEnabled(true);

            // Only an active service reports duration and position; otherwise the bar sits at
            // zero.
            if (audioService.isActive()) {
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when the view was just re-fetched or shows nothing or
                // no_track, so text set by a broadcast is not overwritten by a later redraw.
                if (titleView == null
                        || currentTitle == null
                        || currentTitle.equals(getString(R.string.no_track))) {

                    setTitleText(audioService.getNowPlayingText());
                }

                // A position of -1 shows 0:00 at progress 0.
                int seekPosition = audioService.getCurrentPosition();

                String seekText;
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    seekText = TimeFormatter.formatTime(seekPosition);
                } else {
                    seekBar.setProgress(0);
                    seekText = "0:00";
                }
                setCurrentTimeText(seekText);

                String totalText;
                // The same variable is reused for the duration, which follows the same -1 rule.
                seekPosition = audioService.getDuration();
                if (seekPosition != -1) {
                    totalText = TimeFormatter.formatTime(seekPosition);
                } else {
                    totalText = "0:00";
                }
                setTotalTimeText(totalText);

                // Restarts the once-a-second updater, which stops by itself when playback stops.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener is installed on each redraw; it reacts only to user drags and seeks
            // only while this playlist is the one playing, though the time label follows the thumb
            // in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // With the service on this playlist, the buttons reflect whether it is actually
            // playing.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to write the current playlist to the shared JSON file; a PLAYLIST_SAVED
     * broadcast follows.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.example.player.Audio609003.PlaylistManager.action.SAVE", null, this, Audio609003_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.example.player.PlaylistManager.extra.FILENAME",
                "Audio609003_playlist.json");
        // The static current-playlist slot is set before the service starts so the SAVE action
        // sees this playlist.
        Audio609003_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Stops the blink and forces the time label visible, so it is never left hidden half-way
     * through a blink.
     */
    void stopBlinking() {
        if (blinker != null
                && currentTimeView != null) {

            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Row taps play that row; negative positions are ignored.
     */
    @Override
    public void onPlaylistItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The group id encodes the action and the item id carries the row
     * position, which onContextItemSelected reads back.
     */
    @Override
    public void buildContextMenu(ContextMenu menu, int position) {
        // Invalid positions get no menu entries at all.
        if (playlist == null || ! playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        // The track-info entry (group 6) is offered only when the row has an item; otherwise a
        // generic header is used.
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a cellular radio, matching the check setRingtoneForType
        // makes.
        if (ringtoneMenuEnabled) {
            if (isCellularAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(3, position, 0,
                            R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio609003_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared checker with the string material.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen (request 50): with the grant, the parked
     * ringtone request resumes at the storage-permission step, and without it the request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    // Both parked values must be set; a request cleared in the meantime is not
                    // resumed.
                    if (pendingRequestCode != -1
                            && pendingTrackIndex != -1) {

                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }

            default:
                break;
        }
        // Every result is also passed to the superclass, including request 50.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes taps on the player controls by view id; each branch returns, and unknown ids do
     * nothing.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        // Play hands the activity playlist to the service and starts it at the playlist's current
        // index, or 0 without a playlist, with player type 0.
        if (id == R.id.play) {
            if (audioService != null) {
                // The service receives the playlist even when it is null.
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(),
                                                null, this,
                                                audioService.getClass());

                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.example.player.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.example.player.extra.PLAYER_TYPE", 0);

                startService(playIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            return;
        }

        // Pause and stop only send the service action; button and title updates arrive through the
        // STATE_CHANGED broadcast.
        if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                                    null,
                                                    this,
                                                    audioService.getClass());

                startService(pauseIntent);
            }
            return;
        }

        if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                                                    null,
                                                    this,
                                                    audioService.getClass());

                startService(stopIntent);
            }
            return;
        }

        // Previous and next go to the service only while it plays this playlist; otherwise they
        // just move the local cursor and redraw the list, so the highlight changes without
        // starting playback.
        if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(),
                                                null,
                                                this,
                                                audioService.getClass());

                startService(prevIntent);
            } else if (playlist != null) {
                playlist.moveToPrevious();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }

        if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                                                null,
                                                this,
                                                audioService.getClass());

                startService(nextIntent);
            } else if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }

        // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a confirmation
        // toast.
        if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
            return;
        }

        // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example, OFF
        // becomes ONE_TRACK with the repeating_current_song toast.
        if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                }

                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                }

                default: {
                    break;
                }
            }

            return;
        }
    }

    /**
     * Runs a row's context action. The group id picks the action and the item id is the row
     * position. A known group that does not act still reaches the final return true and consumes
     * the selection, and only unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no row position, so it goes straight to the superclass.
        if (itemId != -1) {
            int groupId = item.getGroupId();
            int trackIndex;
            AudioItem audioItem;
            Intent intent;
            switch (groupId) {
                // Track info: the item is parked in pendingTrackInfoItem and dialog 3 is shown,
                // and onPrepareDialog starts the lookup from that field.
                case 6: {
                    if (playlist != null) {
                        AudioItem info = playlist.getItem(itemId);
                        if (info != null) {
                            info.type.isLiveStream();

                            pendingTrackInfoItem = info;

                            showDialog(3);
                        }
                    }
                    break;
                }

                // Groups 14 and 15 both play the row.
                case 14: {
                    playTrackAt(itemId);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                    return true;
                }

                case 15: {
                    playTrackAt(itemId);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                    return true;
                }

                // Pause applies only to the row the service is currently playing from this
                // playlist; any other row falls through without effect.
                case 16: {
                    if (audioService != null
                            && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {

                        audioService.errorCount = 0;
                        audioService.setContinuePlayback(false);

                        intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);

                        return true;
                    }
                    break;
                }

                // Stop follows the same rule as pause: the row must be the current track of the
                // service's playlist.
                case 17: {
                    if (audioService != null
                            && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {

                        audioService.errorCount = 0;
                        audioService.setContinuePlayback(false);

                        intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);

                        return true;
                    }
                    break;
                }

                // Restart: the current track seeks to 0 and its cached playback position is reset,
                // while any other row only has its cached position reset, which needs the cache
                // service.
                case 18: {
                    if (audioService != null
                            && playlist != null) {

                        boolean restartCurrent =
                                playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId);

                        if (restartCurrent) {
                            audioService.errorCount = 0;
                            audioService.setContinuePlayback(false);

                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getTrackKey(itemId), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getTrackKey(itemId), 0);
                        } else {
                            break;
                        }

                        // The list is redrawn so row indicators show the reset position.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                        return true;
                    }
                    break;
                }

                // Download then play: only for downloadable tracks that are not live streams. A
                // play PendingIntent is built for the cache service to fire once the file is
                // ready.
                case 11: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null
                                && track.isDownloadable()
                                && ! track.type.isLiveStream()) {

                            // A fresh request id keeps this PendingIntent from matching an earlier
                            // one, since PendingIntent matching ignores extras and different
                            // request codes keep them distinct.
                            int requestId = IdGenerator.next();

                            Playlist currentList = playlist;
                            String trackTitle = track.title;

                            // The play intent names AudioService directly, as the service may not
                            // be bound when it fires.
                            Intent playIntent = new Intent("com.example.player.audio.action.PLAY",
                                    null, this,
                                    AudioService.class);

                            playIntent.putExtra("com.example.player.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.example.player.extra.PLAYER_TYPE", 0);

                            // Playlist id and manager prefix tell the service which stored
                            // playlist the track index refers to.
                            if (currentList != null) {
                                playIntent.putExtra("com.example.player.extra.PLAYLIST_ID",
                                        currentList.id);
                            }
                            playIntent.putExtra("com.example.player.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio609003_PlaylistManager.getPreferencesName());
                            if (trackTitle != null && ! trackTitle.isEmpty()) {
                                playIntent.putExtra("com.example.player.extra.TITLE", trackTitle);
                            }

                            // A load PendingIntent for the same JSON file travels with the play
                            // intent, so the playlist can be reloaded by whoever fires it; it gets
                            // its own request id.
                            Intent loadPlaylistIntent =
                                    Audio609003_PlaylistManager.createLoadIntent(this,
                                            "Audio609003_playlist.json");
                            PendingIntent loadPlaylistPendingIntent =
                                    PendingIntent.getService(this, IdGenerator.next(),
                                            loadPlaylistIntent, 0);

                            playIntent.putExtra("com.example.player.extra.PLAYLIST_LOAD_INTENT",
                                                    loadPlaylistPendingIntent);

                            PendingIntent playIntentPending =
                                    PendingIntent.getService(this,
                                                                requestId,
                                                                playIntent,
                                                                0);

                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY true and the PendingIntent
                            // starts the service.
                            if (playIntentPending != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadWithOptions(
                                                track.uri, false, true, playIntentPending);
                                } else {
                                    intent = new Intent("com.example.player.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.example.player.extra.FROM_URI",
                                            track.uri);
                                    intent.putExtra("com.example.player.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra("com.example.player.extra.AUTOPLAY_INTENT",
                                            playIntentPending);

                                    startService(intent);
                                }
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();

                                return true;
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();

                            return true;
                        }
                    }
                    break;
                }

                // Plain download follows the same eligibility rule but sets AUTOPLAY to false.
                case 12: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null
                                && track.isDownloadable()
                                && ! track.type.isLiveStream()) {

                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent starts it.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri);
                            } else {
                                intent = new Intent("com.example.player.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.player.extra.FROM_URI",
                                        track.uri);
                                intent.putExtra("com.example.player.extra.AUTOPLAY",
                                        false);

                                startService(intent);
                            }

                            return true;
                        }
                    }
                    break;
                }

                // Delete removes the cached copy of any track, live or not, directly or through a
                // DELETE intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(track.uri);
                            } else {
                                intent = new Intent("com.example.player.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.player.extra.FROM_URI",
                                        track.uri);

                                startService(intent);
                            }

                            return true;
                        }
                    }
                    break;
                }

                // Cancel works only while the cache service is bound; there is no intent fallback.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);

                            return true;
                        }
                    }
                    break;
                }

                // Ringtone entries need two grants in turn: system-settings write access first,
                // then storage permission inside setRingtoneWithPermission, and the same code 1, 2
                // or 3 travels through both.
                case 1: {
                    if (ringtoneMenuEnabled) {
                        trackIndex = itemId;

                        // With settings access already held, the storage step runs now; otherwise
                        // the settings screen is offered first and onActivityResult continues from
                        // there.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, trackIndex);

                            return true;
                        }

                        requestWriteSettingsPermission(1, trackIndex);

                        return true;
                    }
                    break;
                }

                case 2: {
                    if (notificationMenuEnabled) {
                        trackIndex = itemId;

                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, trackIndex);
                            return true;
                        }

                        requestWriteSettingsPermission(2, trackIndex);

                        return true;
                    }
                    break;
                }

                case 3: {
                    if (alarmMenuEnabled) {
                        trackIndex = itemId;

                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, trackIndex);

                            return true;
                        }

                        requestWriteSettingsPermission(3, trackIndex);

                        return true;
                    }
                    break;
                }

                // Share sends the row's now-playing text as plain text through ACTION_SEND;
                // missing playlist or item shows a toast instead and no activity starts.
                case 4: {

                    if (shareMenuEnabled) {
                        intent = null;

                        if (playlist != null) {
                            audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);

                                // Empty text falls back to listening_to formatted with the
                                // getDisplayName result for accentColor.
                                String shareText =
                                            (nowPlayingText.length() == 0
                                                ? getString(R.string.listening_to,
                                                        AccentColorHelper.getDisplayName(this, accentColor))
                                                : nowPlayingText);

                                intent = new Intent(Intent.ACTION_SEND);

                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);

                            return true;
                        }
                    }
                    break;
                }

                // Unknown groups belong to other menus and go to the superclass.
                default: {
                    return super.onContextItemSelected(item);
                }
            }

            // Reached by every known group whose branch broke out without returning.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen, restores the info-dialog and menu state, then obtains the playlist either
     * from the manager or by building it in place.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean showingInfoDialog = false;

        // Super runs first; the superclass presumably calls setContentView, since views are looked
        // up right after.
        super.onCreate(savedInstanceState);

        // Broadcast registration in onStart depends on this manager being set here.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio609003_activity_title);

        // The controls bar is a stub filled with music_controls on creation.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking a
            // new one.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control routes its taps to onClick, which tells them apart by id.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // recyclerView is assumed present; later calls such as playTrackAt and refreshUi use it
        // without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The accent colour is read once; -1 marks it as not yet read.
        if (accentColor == -1) {
            accentColor = AccentColorHelper.getAccentColor(this);
        }

        // Recreation restores the info dialog state, the menu progress state and the last title
        // before the playlist is requested.
        if (savedInstanceState != null) {
            // Both locals track whether the info dialog was up; showingInfoDialog also becomes
            // true when a lookup was in progress.
            showingInfoDialog = showingTrackInfo =
                savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml =
                savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem =
                (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackInfoItem != null) {
                showingInfoDialog = true;
            }

            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is shown at once, so the screen is not blank while the service
            // binds.
            currentTitle = savedInstanceState.getString("StatusText");
            if (currentTitle != null) {
                setTitleText(currentTitle);
            }

            // The deferred-spinner flag survives recreation so a refresh still running in the
            // manager shows its spinner in the new menu.
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack picks a track to start once the service connects; -1 means none.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack =
                    intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is already loading, no new request is sent, since its broadcast will
        // arrive anyway.
        if (! Audio609003_PlaylistManager.isLoading(this)) {
            // The track type and file arrays decide whether the manager must handle the playlist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio609003_track_types,
                                                    R.array.Audio609003_track_files);

            if (playlistExpandable) {
                // After recreation with an info dialog up, the maximum age is 0; otherwise it is
                // one day in milliseconds, the same value onRestart computes as 24 hours.
                boolean refreshAll = (! showingTrackInfo) && (! showingInfoDialog);
                long maxAge = refreshAll ? 86400000L : 0L;

                needRefreshAction = true;

                loadPlaylistWithMaxAge(maxAge);
            } else {
                // A non-expandable playlist is built in place from the four arrays and shown
                // immediately, with the saved shuffle and repeat modes.
                Playlist.Expander builder = new Playlist.Expander(this);

                builder.id = "Audio609003/playlist_1046181_794668_609003";

                Playlist.Expander trackBuilder = builder.setTracks(this, R.array.Audio609003_track_files,
                                                R.array.Audio609003_track_titles,
                                                R.array.Audio609003_track_descriptions,
                                                R.array.Audio609003_track_types);
                trackBuilder.refreshMode = Playlist.RefreshMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();

                // The playlist is ready before refreshPlaylistView so autoplay can use it once the
                // service is there.
                playlist = trackBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // On a fresh start during a manager load, the refresh action follows expandability;
            // after recreation the restored flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio609003_track_types,
                                                       R.array.Audio609003_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already in progress shows the spinner, or defers it until the menu
            // exists.
            if (Audio609003_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // Hardware volume keys adjust music volume while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContentLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adContentLayout);

        // The rotation is read from the window manager's default display.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the colours from the toolbar theme until onToolbarSwatchReady supplies a
        // swatch.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs; the framework calls this once per id and reuses the dialog
     * until removeDialog, and onPrepareDialog runs on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Dialog 3 is the indeterminate wait shown during a track-info lookup.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait cancels the lookup, forgets the pending item and removes the
                // dialog so it is rebuilt next time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            }

            // Dialog 2 shows track details; its view is kept in trackInfoView for
            // refreshTrackInfoViews and onSaveInstanceState.
            case 2: {
                trackInfoView =
                        LayoutInflater.from(this)
                                .inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear showingTrackInfo, so a later recreation does not reopen
                // the dialog.
                Dialog dialog
                        = new AlertDialog.Builder(this)
                            .setCancelable(true)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    showingTrackInfo = false;
                                }
                            })
                            .create();

                return dialog;
            }

            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Inflates the options menu and keeps or removes the share and refresh actions according to
     * their flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its own icon.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed; a spinner deferred by updateRefreshMenu is
        // applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            
            if (progressRunning) {
                updateRefreshMenu();
            }
        } else {
            // Without the item, updateRefreshMenu can only defer the spinner.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass finishes the menu with the inflater and a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adContentLayout =
            (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adContentLayout);
    }

    /**
     * Cancels any info lookup and drops the service reference before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles options menu items; items left unhandled, including the shuffle items after they are
     * applied, are also offered to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                                                null,
                                                this,
                                                audioService.getClass());

                    startService(stopIntent);
                }
                break;
            }

            // Share text comes from the service while it is active, otherwise from the activity's
            // current track, and falls back to a listening_to text built from the accent colour's
            // display name.
            case R.id.share: {
                String nowPlayingText = "";
                // An active service supplies its now-playing text unless that text is no_track,
                // plus the current item's uri when it is shareable.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && (! title.equals(getString(R.string.no_track)))) {

                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    AudioItem shareItem = audioService.getCurrentItem();
                    if (shareItem != null) {
                        if (shareItem.hasShareUri()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }

                            nowPlayingText += shareItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without an active service, the playlist's current track is used when there
                    // is one.
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                String shareText = (nowPlayingText.length() == 0
                        ? getString(R.string.listening_to,
                                AccentColorHelper.getDisplayName(this, accentColor))
                        : nowPlayingText);

                Intent shareIntent =
                        new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);
                break;
            }

            // Repeat items need a playlist; without one they pass to the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }

            // The shuffle items set the mode and are then still passed to the superclass.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            // Refresh saves the scroll position and playback state, then asks the manager to
            // expand the playlist again.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;
            }

            // This item always shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                                            Toast.LENGTH_LONG).show();
                break;
            }

            default: {
                handled = false;
                break;
            }
        }

        // The method returns false only when an unhandled item is also refused by the superclass.
        if (! handled) {
            if (! super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Playback state and list position are saved each time the screen is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Runs on every show of dialogs 2 and 3; for 3 it starts the right lookup for
     * pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 3: {
                // The pending item picks the lookup: live streams fetch stream metadata, asset
                // tracks read the bundled file, other tracks are read by uri.
                final AudioItem item = pendingTrackInfoItem;

                if (item != null) {

                    if (item.type.isLiveStream()) {
                        // A stream uri equal to lastBadHtml skips the network request and shows
                        // the dialog at once with empty stream info.
                        if (hasNewBadHtml(item.uri)) {
                            pendingTrackInfoItem = item;

                            // A status page that could not be read or parsed is remembered by uri
                            // (lastBadHtml) so the next lookup of that stream skips the request.
                            MetadataFetchTask metadataTask =
                                    new MetadataFetchTask(new Audio609003_StreamInfoCallback(this, item));
                            trackInfoTask = metadataTask;

                            metadataTask.execute(item.uri);
                        } else {
                            // ShoutcastInfo.empty() takes the same branch as null inside
                            // showTrackInfoDialog, so only the item's own fields appear.
                            showTrackInfoDialog(item, ShoutcastInfo.empty());
                        }
                    } else {
                        // The field is reassigned so the lookup's callback and onSaveInstanceState
                        // both see the item in progress.
                        pendingTrackInfoItem = item;

                        TrackInfoCallback callback = new Audio609003_TrackInfoCallback(this, item);

                        // Assets are opened through the AssetManager and handed to the task as a
                        // file descriptor.
                        if (item.isAsset()) {
                            AssetInfoTask infoTask = new AssetInfoTask(callback);
                            trackInfoTask = infoTask;

                            try {
                                String assetPath = item.uri;
                                // The playlist may still be loading after a rotation.
                                String assetFolder = playlist != null ? playlist.folder : null;
                                // A non-empty folder prefixes the path; for folder audio and uri
                                // a.mp3 the asset path is audio/a.mp3.
                                if (assetFolder != null && ! "".equals(assetFolder)) {
                                    assetPath = assetFolder + '/' + assetPath;
                                }

                                AssetFileDescriptor assetFd = getAssets().openFd(assetPath);

                                infoTask.execute(assetFd);
                            } catch (IOException e) {
                                // When the asset cannot be opened, the lookup state is cleared and
                                // an error runnable is posted instead of starting the task.
                                e.printStackTrace();

                                trackInfoTask = null;

                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Audio609003_AssetOpenErrorRunnable(this, item));
                                }
                            }
                        } else {
                            // Other tracks are read from their uri by StreamInfoTask.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            trackInfoTask = streamInfoTask;

                            streamInfoTask.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    // With no pending item, a runnable is posted to report that there is no track
                    // info.
                    handler.post(new Audio609003_NoTrackInfoRunnable(this));
                }
                break;
            }

            // Dialog 2 is refilled from the saved fields, which covers reopening after recreation.
            case 2: {
                if (showingTrackInfo) {
                    refreshTrackInfoViews();
                }
                break;
            }
        }
    }

    /**
     * Fills the info dialog's views from the trackInfo* fields once the dialog view exists. Each
     * section (artist, album, year, stream details, description) is shown only when it has text.
     * Its heading, divider and body are hidden together.
     */
    void refreshTrackInfoViews() {
        if (trackInfoView != null) {
            TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (title != null) {
                // An empty or missing title shows the track_has_no_title string.
                title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new description text has been
                        // laid out; restoring it sooner would be clamped to the old content
                        // height.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Clears the pending lookup, as showTrackInfoDialog does, and starts the info dialog at the
     * top for the new track.
     */
    void resetTrackInfoState() {
        // The scroll offset is reset along with the lookup state.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Any mode other than SEQUENTIAL checks the on item.
                int id = R.id.shuffle_mode_off;
                if (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_on;
                }

                MenuItem selectedItem = subMenu.findItem(id);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }

        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int id;
                switch (repeatMode) {
                    case ALL_TRACKS : {
                        id = R.id.repeat_mode_all;
                        break;
                    }

                    case ONE_TRACK : {
                        id = R.id.repeat_mode_single;
                        break;
                    }

                    // OFF and any unknown value both check the off item.
                    case OFF:
                    default : {
                        id = R.id.repeat_mode_off;
                    }
                }

                MenuItem selectedItem = subMenu.findItem(id);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes a ringtone request after the storage prompt using the parked track index; denial
     * or an empty result does nothing, and the parked request is cleared for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            // Codes this screen did not send go to the superclass.
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to a stopped screen, an expandable playlist is refreshed according to the status
     * the manager last recorded.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resetAds();

            PlaylistStatus status = Audio609003_PlaylistManager.readStatus(this);

            // EXPANDED triggers a new expansion, SAVED triggers a load with a one-day maximum age,
            // and any other status does nothing.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24L * 60L * 60L * 1000L;

                loadPlaylistWithMaxAge(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as retained across the configuration change; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info-dialog state, the lookup in progress, the refresh flags and the last title so
     * onCreate can rebuild them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only when a lookup is running; onCreate treats its presence as
        // a dialog that must reopen.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is open; otherwise no
        // value is stored and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // These three flags restore the refresh action and its spinner in the recreated menu.
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", currentTitle);
    }

    /**
     * Binds both services and registers the three receivers; the first refreshUi shows the idle
     * state until the connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is refreshed on each start.
        playerType =
            PodcastPreferences.getPlayerType(this);

        // bindRequested blocks a second bind while an earlier one is still connecting.
        if (! serviceBound && ! bindRequested) {
            bindRequested = true;

            // The START action with player type 0 is used only for binding; BIND_AUTO_CREATE
            // creates the service when it is not running.
            Intent startIntent = new Intent("com.example.player.audio.action.START", null,
                    this,
                    AudioService.class);

            startIntent.putExtra("com.example.player.extra.PLAYER_TYPE", 0);

            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (! cacheBound) {
            // cacheBound takes the bind result, so a failed bind leaves it false and the next
            // onStart tries again.
            cacheBound = bindService(new Intent("com.example.player.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers use LocalBroadcastManager, so they only see broadcasts sent inside this
        // process.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                                                "com.example.player.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                            "com.example.player.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(
                            "com.example.player.broadcast.POSITION_CHANGED");
            intentFilter.addAction(
                            "com.example.player.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.example.player.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Ringtone results from SetRingtoneService arrive here.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.example.player.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.example.player.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // The five playlist manager outcomes all go to one receiver, which tells them apart by
        // action.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.player.Audio609003.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.example.player.Audio609003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.example.player.Audio609003.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.example.player.Audio609003.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.example.player.Audio609003.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        refreshUi();
    }

    /**
     * Saves an expandable playlist unless the manager is busy, cancels the cache sync, unbinds
     * both services and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Saving is skipped while the manager is busy, so a load or expansion in progress is
            // not overlapped by a save.
            if (! Audio609003_PlaylistManager.isBusy(this)) {
                savePlaylist();
            }
        }

        // The task reads the service references, so it is cancelled before those services are
        // unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still waiting for its connection is released too.
        if (serviceBound || bindRequested) {
            // serviceConnection is unbound whenever a bind was requested, including one whose
            // connection never arrived.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The view references are dropped so the next refreshUi or setTitleText fetches them
        // again.
        titleView = null;
        seekBar = null;

        // Any spinner is cleared so a restart begins without a stale progress indicator.
        stopRefreshMenu();
    }

    /**
     * Applies the toolbar swatch: the controls bar takes its colour when one is given, and the
     * swatch text colour always goes to applyThemeColors, where -1 keeps the theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            // music_controls is the id that the inflated controls bar keeps from its layout.
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * audio_main is the layout that holds the controls stub, the list and the ad area.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Updates the controls from the service's playback broadcasts; every broadcast is ignored
     * while the service is not playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.example.player.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.example.player.extra.STATE");
                intent.getIntExtra("com.example.player.extra.PLAYER_TYPE", 0);

                // valueOf throws for a state name that AudioService.State does not declare.
                AudioService.State playbackState = AudioService.State.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the new title and the pause button, stops the blink and
                    // resets the position to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    // Paused shows play and starts the blinking current time.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }

                    // Playing redraws everything, which also restarts the once-a-second seek
                    // updater.
                    case Playing: {
                        refreshUi();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;
                    }

                    // Stopped resets position and buttons, and blanks the title unless it already
                    // reads no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        if (currentTitle != null
                                && (! currentTitle.equals(getString(R.string.no_track)))) {
                            setTitleText("");
                        }
                        break;
                    }

                    default: {
                        break;
                    }
                }

                // Every state change redraws the list so row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.player.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the bar and label directly, defaulting to 0 when the
                // extra is missing.
                if (seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra("com.example.player.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }
            } else if ("com.example.player.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty now-playing text reads as no_track; while the service is stopped, a real
                // title is replaced by empty text.
                String nowPlayingText =
                        intent.getStringExtra("com.example.player.extra.NOW_PLAYING_TEXT");

                if (nowPlayingText == null
                        || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() ==
                            AudioService.State.Stopped) {
                        if (currentTitle != null
                                && (! currentTitle.equals(getString(R.string.no_track)))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTitleText(nowPlayingText);
            } else if ("com.example.player.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the message when the broadcast carries one.
                String errorMessage = intent.getStringExtra("com.example.player.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! "com.example.player.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.example.player.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Adopts playlists produced by the manager, falls back to expansion when loading fails, and
     * stops the refresh spinner when expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.player.Audio609003.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist is measured against the old playlist before it is replaced: it is
                // true when the service has no playlist or plays the one this screen showed.
                boolean samePlaylist =
                        audioService != null
                            && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist));

                // The saved modes are read first and applied to the new playlist, so a reload
                // never changes the user's shuffle or repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist =
                        Audio609003_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist maps the playing track's index onto the new list before
                    // the list is redrawn.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded playlist is saved straight back to the JSON file.
                    savePlaylist();

                    // When the service was on the old version of this playlist, it is given the
                    // new instance with a fresh error count.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    refreshUi();

                    // A service paused on this playlist resumes blinking after the reload.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.example.player.Audio609003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // A failed load falls back to building the playlist by expansion.
                expandPlaylist();
            } else if ("com.example.player.Audio609003.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion follows the load path, except that it does not save here (the expand
                // request already asks the manager to save) and it ends the refresh spinner.
                boolean samePlaylist = audioService != null
                                        && (audioService.getPlaylist() == null
                                            || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist =
                        Audio609003_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // The spinner stops even when no playlist came back.
                stopRefreshMenu();
            } else if ("com.example.player.Audio609003.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.example.player.Audio609003.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Error broadcasts carry a PlaylistStatus name; only ERROR_EXPANDING changes the
                // screen, by stopping the spinner.
                String serviceStatusText =
                    intent.getStringExtra("com.example.player.PlaylistManager.extra.STATUS");
                if (serviceStatusText != null) {
                    PlaylistStatus serviceStatus =
                        PlaylistStatus.valueOf(serviceStatusText);

                    switch (serviceStatus) {
                        case ERROR_SAVING: {
                            break;
                        }

                        case ERROR_EXPANDING: {
                            stopRefreshMenu();
                            break;
                        }

                        case ERROR_LOADING:
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Brings the cache service's records for each playlist track in line with the files on disk
     * and with what the playback service is doing, off the main thread, and redraws the list if
     * any record changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set before execute; the background work reads this activity's playlist and both service
         * references through it.
         */
        Audio609003 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Without a playlist or a cache service there is nothing to check, and the result is
            // false.
            if (activity.playlist != null) {
                if (activity.audioCacheService != null) {
                    // With cache mode off, no cached file counts as present, so every cached entry
                    // is marked uncached.
                    boolean cacheModeOn =
                            CachePreferences.isCacheEnabled();
                    boolean queueEnabled =
                            CachePreferences.isQueueEnabled();

                    // With the playback service connected, the loop also reconciles play status
                    // for the current track.
                    if (activity.audioService != null) {
                        // When the service is on another playlist, an empty item is compared
                        // instead, so no track here is treated as current.
                        boolean samePlaylist =
                                activity.playlist.isSameAs(activity.audioService.getPlaylist());
                        AudioItem currentTrackItem =
                                (samePlaylist
                                        ? activity.audioService.getCurrentItem()
                                        : AudioItem.empty());

                        int trackCount = activity.playlist.size();
                        for (int i = 0; i < trackCount; i++) {
                            // The loop checks for cancellation on every track so onStop can end it
                            // early.
                            if (isCancelled()) {
                                break;
                            }

                            AudioItem trackItem = activity.playlist.getItem(i);
                            if (trackItem == null) {
                                continue;
                            }

                            String uri = trackItem.uri;

                            // Compared once per track and reused by the status rules below.
                            boolean isCurrentTrack = trackItem.isSameTrack(currentTrackItem);

                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(uri);

                                // A cached entry stays cached only when cache mode is on, the
                                // entry has a file name and that file exists under the cache path;
                                // for example, a deleted file makes setCached false and marks the
                                // run as changed.
                                if (cacheItem.cached) {
                                    boolean fileFound = false;
                                    boolean pathFound = false;

                                    if (cacheModeOn && activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0) {
                                            pathFound = true;
                                        }
                                    }

                                    if (pathFound) {
                                        String cachePath =
                                                activity.audioCacheService.getCachePath(
                                                        cacheItem.fileName);

                                        File file = new File(cachePath);
                                        if (file.exists()) {
                                            fileFound = true;
                                        } else {
                                            fileFound = false;
                                        }
                                    }

                                    if (! fileFound) {
                                        activity.audioCacheService.setCached(uri, false);

                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // A finished download with its file present becomes cached;
                                    // without the file its status goes back to NONE, and either
                                    // way the run counts as changed.
                                    boolean fileFound = false;
                                    boolean pathFound = false;

                                    if (cacheModeOn && activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0) {
                                            pathFound = true;
                                        }
                                    }

                                    if (pathFound) {
                                        String cachePath =
                                                activity.audioCacheService.getCachePath(cacheItem.fileName);

                                        File file = new File(cachePath);
                                        if (file.exists()) {
                                            fileFound = true;
                                        } else {
                                            fileFound = false;
                                        }
                                    }

                                    if (! fileFound) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    } else {
                                        activity.audioCacheService.setCached(uri, true);
                                    }

                                    // The change flag is set even when the download is confirmed.
                                    changed = true;
                                }

                                // The status read before any updates drives the queue and
                                // play-state rules.
                                CacheItem.Status status = cacheItem.status;

                                // With the queue enabled, queued tracks are downloaded now, but
                                // only downloadable tracks that are not live streams.
                                if (queueEnabled && status == CacheItem.Status.QUEUED) {
                                    if (trackItem.isDownloadable()
                                            && (! trackItem.type.isLiveStream())) {
                                        activity.audioCacheService.download(trackItem.uri);
                                    }
                                } else if (status == CacheItem.Status.PLAYING
                                            || status == CacheItem.Status.STREAMING) {
                                    // A track marked PLAYING or STREAMING that is not the
                                    // service's current track on this playlist is set to STOPPED.
                                    if (! (samePlaylist && isCurrentTrack)) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);

                                        changed = true;
                                    }
                                }
                            }

                            // The current track's status is set to STREAMING or PLAYING while the
                            // service plays, or PAUSED while it is paused.
                            if (samePlaylist) {
                                if (isCurrentTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(uri,
                                                    CacheItem.Status.STREAMING);
                                            changed = true;
                                        } else {
                                            activity.audioCacheService.setStatus(uri,
                                                    CacheItem.Status.PLAYING);

                                            changed = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.Status.PAUSED);

                                        changed = true;
                                    }
                                }
                            }
                        }
                    } else {
                        // Without the playback service only the file checks run; play statuses are
                        // left unchanged.
                        int trackCount =
                            activity.playlist.size();
                        for (int i = 0; i < trackCount; i++) {
                            if (isCancelled()) {
                                break;
                            }

                            AudioItem trackItem =
                                activity.playlist.getItem(i);
                            if (trackItem == null) {
                                continue;
                            }

                            String uri = trackItem.uri;

                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    boolean fileFound = false;
                                    boolean pathFound = false;

                                    if (cacheModeOn && activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0) {
                                            pathFound = true;
                                        }
                                    }

                                    if (pathFound) {
                                        String cachePath =
                                                activity.audioCacheService.getCachePath(cacheItem.fileName);

                                        File file = new File(cachePath);
                                        if (file.exists()) {
                                            fileFound = true;
                                        } else {
                                            fileFound = false;
                                        }
                                    }

                                    if (! fileFound) {
                                        activity.audioCacheService.setCached(uri, false);

                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileFound = false;
                                    boolean pathFound = false;

                                    if (cacheModeOn && activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0) {
                                            pathFound = true;
                                        }
                                    }

                                    if (pathFound) {
                                        String cachePath =
                                            activity.audioCacheService.getCachePath(cacheItem.fileName);

                                        File file = new File(cachePath);
                                        if (file.exists()) {
                                            fileFound = true;
                                        } else {
                                            fileFound = false;
                                        }
                                    }

                                    if (! fileFound) {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.Status.NONE);
                                    } else {
                                        activity.audioCacheService.setCached(uri, true);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // The result tells onPostExecute whether the list needs a redraw.
            return changed;
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * Runs on the UI thread after the background work and redraws the list only when records
         * changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            if (! isCancelled() && changed
                    && activity.recyclerView != null) {

                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

}
