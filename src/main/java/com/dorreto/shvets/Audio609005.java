/*
 * An activity that shows one fixed audio playlist in a RecyclerView, with transport controls, a
 * seek bar, shuffle and repeat toggles, per-track context actions and a track-info dialog.
 * Playback runs in AudioService and downloads run in AudioCacheService, both bound in onStart and
 * unbound in onStop. The playlist is either built directly from resource arrays or loaded and
 * expanded by the Audio609005_PlaylistManager service, whose results arrive as local broadcasts.
 * The playlist field, audioService and cacheService are the shared state: most handlers null-check
 * them and compare the two playlists with isSameAs before acting. The info dialog runs in order:
 * dialog 3 starts a lookup in onPrepareDialog, then showTrackInfo replaces it with dialog 2.
 */
package com.dorreto.shvets;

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

/**
 * Serves as its own click listener for the control buttons and as the PlaylistAdapter's row-click
 * and context-menu listener, so the adapter built in refreshPlaylistView passes row events
 * straight back to playTrack and buildContextMenu.
 */
public class Audio609005 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistContextMenuListener {

    private static boolean initialized = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it whether the parent
     * screen can be reached, passing the "material" key.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved as
     * StatusText and compared against the no_track string to decide whether the service's
     * now-playing text may overwrite the title.
     */
    private String statusText;
    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy. Nearly every method
     * checks it for null because the connection arrives asynchronously after onStart.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set from bindService's return value in onStart and again on connection. It is cleared on
     * disconnect and in onStop, so unbindService is only called for a bind that succeeded.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started once per cache-service connection and cancelled in onStop; its loops check
     * isCancelled between items.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root view of the info dialog, inflated in onCreateDialog(2). It stays null until that dialog
     * has been created once, and refreshTrackInfoViews does nothing while it is null.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is saved only while the dialog is showing, restored
     * after layout by refreshTrackInfoViews, and reset to 0 whenever a new track's info is shown.
     */
    int trackInfoScrollY;
    /**
     * trackTitle through trackDescription hold the text for each dialog section. applyTrackInfo
     * fills them and onSaveInstanceState and onCreate carry them across recreation, so a rotated
     * dialog shows the same text without a new lookup.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info lookup is in progress, set before showDialog(3) and cleared when the result
     * or an error arrives. It is saved under GettingTrackInfo, and a restored non-null value makes
     * onCreate load the playlist with a zero max age.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and it is cleared by showTrackInfo and resetTrackInfoState.
     */
    MetadataTask metadataTask;
    /**
     * Compared with a stream's uri in hasNewHtml. It is kept across recreation under the key
     * LastBad7Html and is volatile, so a write made on one thread is visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays need expansion by the playlist manager. It controls
     * whether onRestart reloads, whether onStop saves, and, through needRefreshAction, whether the
     * refresh menu item exists.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate. While true, the first point where both the playlist and the service
     * exist (onServiceConnected or refreshPlaylistView) starts track 0 once.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item; null until onCreateOptionsMenu runs or when the refresh item has
     * been removed. showRefreshProgress uses null here to defer the spinner.
     */
    private MenuItem refreshItem;
    /**
     * Records that a spinner was requested before the menu existed. onCreateOptionsMenu replays
     * it, and it is saved as StartProgressWhenActionReady so a rotation mid-expansion keeps the
     * spinner.
     */
    private boolean refreshProgressPending;
    /**
     * When false, onCreateOptionsMenu removes the refresh item; it is only set true when the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog should display. onPrepareDialog(2) refills the views only when it
     * is set, and both dialog buttons and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. It can be replaced by the service's instance when the two are
     * isSameAs, so that the current index and state follow playback.
     */
    private Playlist playlist;
    private CacheEventListener cacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved. onCreate fills it from AccentColorHelper, and the share actions
     * pass it to AccentColorHelper.getDisplayName for their fallback text.
     */
    int themeColor = -1;
    /**
     * permissionRequestCode and permissionTrackIndex carry a ringtone request across the settings
     * screen, the rationale dialog and the permission result. Each is -1 when nothing is pending,
     * and every exit path resets both.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused so that a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * selectedColor tints the main controls and normalColor tints the shuffle and repeat
     * indicators in their inactive state. Both are overwritten by applyThemeColors in onCreate.
     */
    private int selectedColor = -536870913;
    private int normalColor = -536870913;
    /**
     * serviceBindRequested blocks a second bindService while the first connection is still
     * pending. onStop unbinds when either flag is set, then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These five switches gate the context-menu entries and the share action; nothing in this
     * class changes them from true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the paused-time blink; each tick of the blinker flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main looper; showTrackInfo and onPrepareDialog
     * use it to run dialog work there.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Screen rotation read from the default display in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once, by
     * onServiceConnected or refreshPlaylistView, whichever first has both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            // The binder holds a reference to the service and get() can return null, which is why
            // the code after this line null-checks audioService again.
            audioService = (AudioService)((ServiceBinder)ibinder).serviceReference.get();
            serviceBound = true;
            // Runs first so the seek bar, buttons and title show the service's state before the
            // playlist hand-off below.
            refreshPlayerUi();
            // Reconnecting to a service paused on this playlist resumes the blinking time display
            // that onStop's teardown left behind.
            if (audioService != null && isPlayingOurPlaylist() && audioService.getState() == AudioService.State.Paused) {
                startBlink();
            }
            // Three outcomes: a service with no playlist receives ours; a service holding an
            // isSameAs playlist keeps its own, which the activity and adapter then adopt so the
            // index and state track playback; a service playing some other playlist is left
            // untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setContinuePlayback(false);
                } else
                if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.errorCount = 0;
                    audioService.setContinuePlayback(false);
                    PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (playlistadapter != null)
                        playlistadapter.setPlaylist(servicePlaylist);
                }
                // A launch-intent track wins over autoPlayPending. Both are cleared so the
                // auto-play happens only once even if the service reconnects.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons come from stored preferences, so they are correct even when no playlist
            // has arrived yet.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }

    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            cacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceReference.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadIfMissing("Audio609005_cache.dat");
            // Each connection starts a new sync task. The task reads the activity's playlist and
            // services from its background thread through the activity field.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio609005.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            cacheBound = false;
            // The listener is dropped with the connection.
            cacheListener = null;
        }

    };
    // Toggles the current time display while playback is paused
    private BlinkHandler blinker = new BlinkHandler(new Runnable() {

        @Override
        public final void run() {
            // The time view is looked up lazily, so ticks before the first setCurrentTimeText do
            // nothing.
            if (currentTimeView != null) {
                int visibility;
                if (blinkVisible)
                    visibility = View.VISIBLE;
                else
                    visibility = View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                // blinkVisible starts false, so the first tick hides the time and the next one
                // shows it again.
                blinkVisible = !blinkVisible;
            }
        }

    });
    /**
     * Updates the seek bar and time once a second while the service reports playing. It stops
     * rescheduling as soon as playback pauses or stops, or when audioService becomes null.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                // -1 means the service has no position. The bar receives -1, which ProgressBar
                // clamps to 0, and the text falls back to "0:00".
                int i = audioService.getCurrentPosition();
                if (i != -1) {
                    seekBar.setProgress(i);
                    setCurrentTimeText(TimeFormatter.formatTime(i));
                } else {
                    seekBar.setProgress(i);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000L);
            }
        }

    };

    /**
     * Builds the share text. For title "Song", artist "A" and year "1999" it gives "Song (A,
     * 1999)"; with only album "B" and year "1999", "Song (B, 1999)"; with only a year, "Song
     * (1999)". Items with a share uri get " " plus the uri appended. An item without a title uses
     * its uri alone. A null item formats an empty string into listening_to.
     */
    private String buildListeningText(AudioItem audioitem) {
        String nowPlayingText = "";
        if (audioitem != null) {
            String title = audioitem.title;
            if (title != null && title.length() > 0) {
                nowPlayingText = title;
                String artist = audioitem.artist;
                String album = audioitem.album;
                String year = audioitem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of artist, album or year is
                // non-empty, so a bare title gets no empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum)
                            nowPlayingText += ", " + album;
                        if (hasYear)
                            nowPlayingText += ", " + year;
                    } else
                    if (!hasAlbum) {
                        if (hasYear)
                            nowPlayingText += year;
                    } else {
                        nowPlayingText += album;
                        if (hasYear)
                            nowPlayingText += ", " + year;
                    }
                    nowPlayingText += ")";
                }
                if (audioitem.hasShareUri())
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " " + audioitem.uri;
                    else
                        nowPlayingText += audioitem.uri;
            } else {
                String uri = audioitem.uri;
                if (uri != null && uri.length() > 0)
                    nowPlayingText = uri;
            }
        }
        // The text is always wrapped in the listening_to resource format.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification and alarm. The code and track are
     * stored first so that the rationale dialog and onRequestPermissionsResult can continue the
     * same request later.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, an OK/Cancel dialog comes first. OK requests
            // the permission with the stored code; Cancel or dismissal clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio609005.this, new String[] {
                                    "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, permissionRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                return;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }

                });
                return;
            }
            // No rationale is needed, so the system prompt appears directly and the pending fields
            // stay set for onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE"
            }, requestCode);
            return;
        }
        // Permission is already held. Request code 3 becomes TYPE_ALARM, whose value is 4, because
        // getRingtoneTypeLabel only accepts RingtoneManager type values.
        if (requestCode == 1)
            setRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
        else
        if (requestCode == 2)
            setRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        else
        if (requestCode == 3)
            setRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
        // Cleared here because this path finishes synchronously without a permission callback.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. The answer arrives at
     * PlaylistManagerReceiver as PLAYLIST_LOADED, which adopts the playlist, or
     * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.example.player.Audio609005.PlaylistManager.action.LOAD");
        intent.setClass(this, Audio609005_PlaylistManager.class);
        intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", "Audio609005_playlist.json");
        intent.putExtra("com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shoutcast data adds the stream title below the item title after a blank line, plus a block
     * of listener and bitrate lines. Artist, album and year are cleared, so those dialog sections
     * hide. ShoutcastInfo.empty() is treated like no data.
     */
    private void applyTrackInfo(AudioItem audioitem, ShoutcastInfo trackdata) {
        String shoutcast;
        // ShoutcastInfo.empty() is compared by identity, so only that exact shared instance counts
        // as no data.
        if (trackdata != null && trackdata != ShoutcastInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            // With item title "Radio" and stream title "Song", trackTitle becomes "Radio", two
            // line separators, then "Song"; an empty stream title keeps just "Radio".
            if (trackdata.getStreamTitle().length() > 0)
                trackTitle = audioitem.title + newLine + newLine + trackdata.getStreamTitle();
            else
                trackTitle = audioitem.title;
            int statusResId;
            // A non-zero status picks the online label and zero picks offline; four formatted
            // lines follow it: listeners, peak, maximum and bitrate.
            if (trackdata.status != 0)
                statusResId = R.string.metadata_status_online;
            else
                statusResId = R.string.metadata_status_offline;
            shoutcast = getString(statusResId)
                + newLine + getString(R.string.metadata_current_listeners, trackdata.currentListeners, trackdata.uniqueListeners)
                + newLine + getString(R.string.metadata_peak_listeners, trackdata.peakListeners)
                + newLine + getString(R.string.metadata_max_listeners, trackdata.maxListeners)
                + newLine + getString(R.string.metadata_bitrate, trackdata.bitrate);
        } else {
            trackTitle = audioitem.title;
            shoutcast = "";
        }
        trackShoutcast = shoutcast;
        // Cleared on both paths, so the artist, album and year sections never appear for info
        // filled by this method.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = audioitem.description;
    }

    /**
     * Both lookup references are dropped right away. The dialog work is posted to mainHandler, so
     * it runs on the main looper whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo data) {
        metadataTask = null;
        pendingItem = null;
        if (mainHandler != null)
            mainHandler.post(new Runnable() {

                @Override
                public final void run() {
                    // Discards the managed progress dialog, so a later showDialog(3) builds a
                    // fresh one and onPrepareDialog starts a new lookup.
                    removeDialog(3);
                    applyTrackInfo(item, data);
                    trackInfoScrollY = 0;
                    // Must be set before showDialog(2) because onPrepareDialog only refreshes the
                    // info views while this flag is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }

            });
    }

    /**
     * SHUFFLE keeps whatever drawable is showing and tints it with selectedColor. SEQUENTIAL and
     * any other value reset the shuffle drawable and tint it with normalColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imagebutton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imagebutton != null) {
            int i;
            switch (mode) {
            case SEQUENTIAL:
                imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                i = normalColor;
                break;

            case SHUFFLE:
                i = selectedColor;
                break;

            default:
                imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imagebutton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            imagebutton.setColorFilter(i, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, updates the icon,
     * stores the mode name under PLAYLIST_MODE and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String confirmMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // When the service's playlist already shares its order with the activity's freshly
            // shuffled one, it is not shuffled again, so both keep the same order and indexes.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sharesOrder;
                if (playlist != null)
                    sharesOrder = servicePlaylist.sharesOrderWith(playlist);
                else
                    sharesOrder = false;
                if (!sharesOrder)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // Stored as the enum name; getShuffleMode reads it back with valueOf, so renaming an enum
        // constant breaks stored values.
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the menu and icon code that reads these
                // preferences right after sees the new value.
                editor.commit();
            }
        }
        // The options-menu callers pass null, so only the toolbar indicator shows a confirmation
        // toast.
        if (confirmMessage != null && confirmMessage.length() > 0)
            showToast(confirmMessage);
    }

    /**
     * OFF shows the plain repeat drawable in normalColor, ONE_TRACK shows the repeat-one drawable
     * and ALL_TRACKS the plain one, both in selectedColor. The tint applied after the switch
     * decides the final colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        ImageView imageview = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageview != null) {
            int i;
            switch (repeat) {
            case OFF:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                i = normalColor;
                break;

            case ONE_TRACK:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                i = selectedColor;
                break;

            case ALL_TRACKS:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                i = selectedColor;
                break;

            default:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            imageview.setColorFilter(i, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service receives the mode directly through setRepeatMode, the activity's playlist
     * receives it as a field, and it is stored under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String confirmMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeat);
        if (playlist != null)
            playlist.repeatMode = repeat;
        updateRepeatIcon(repeat);
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (confirmMessage != null && confirmMessage.length() > 0)
            showToast(confirmMessage);
    }

    private void showConfirmDialog(String s, final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener oncancellistener) {
        // The same click listener serves both buttons, so it has to switch on BUTTON_POSITIVE and
        // BUTTON_NEGATIVE; the cancel listener covers back and outside taps.
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * The pause button shows only when playing and the service holds our playlist. Otherwise play
     * shows.
     */
    private void updatePlayPauseButtons(boolean playRequested) {
        // A true argument alone does not show pause; the service must also hold an isSameAs
        // playlist.
        boolean playing = playRequested && isPlayingOurPlaylist();
        // The buttons are looked up once and cached; the stub is inflated in onCreate before the
        // first use.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    private boolean isCachedFileOnDisk(String s) {
        // False without a cache service, because the full path comes from it, and false for a null
        // or empty name. CacheSyncTask calls this from its background thread.
        return cacheService != null && s != null && s.length() > 0 && new File(cacheService.getCachePath(s)).exists();
    }

    /**
     * True for any non-null uri that differs from lastBadHtml, false for null. onPrepareDialog
     * uses it to choose between fetching stream metadata and showing the item with empty stream
     * info.
     */
    private boolean hasNewHtml(String uri) {
        boolean isNew = false;
        if (uri != null && !uri.equals(lastBadHtml)) {
            isNew = true;
        }
        return isNew;
    }

    /**
     * Used when Settings.System.canWrite is false. OK opens the system write-settings screen with
     * request code 50, and onActivityResult resumes the ringtone request from the stored fields;
     * Cancel or dismissal clears them.
     */
    private void requestWriteSettingsAndSet(final int type, final int trackIndex) {
        permissionRequestCode = type;
        permissionTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialoginterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.example.player"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        return;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialoginterface) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }

        });
    }

    // Hands a freshly loaded playlist to the service, keeping the currently playing track selected
    private void syncPlaylist(Playlist newPlaylist) {
        // Without a service, or without a new playlist, nothing is handed over.
        if (audioService == null) {
            return;
        }
        if (newPlaylist == null) {
            return;
        }
        Playlist currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null) {
            Playlist.ensureInitialized();
            // A service playlist that matches the activity's current one skips index resolution:
            // only the state is copied and the playlist handed over. Otherwise the new playlist
            // must be isSameAs the service's, or the service is left alone.
            if (!currentPlaylist.matches(playlist)) {
                if (!currentPlaylist.isSameAs(newPlaylist)) {
                    return;
                }
                // The service's own index is kept when its item is the one playing. Otherwise the
                // playing item is searched for in the new playlist, first by item and then by uri.
                // For example, index -1 with a playing item whose uri sits at row 2 of the new
                // playlist gives 2.
                int playlistIndex = currentPlaylist.getCurrentIndex();
                if (playlistIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null) {
                        playlistIndex = newPlaylist.indexOf(playingItem);
                        if (playlistIndex == -1)
                            playlistIndex = newPlaylist.indexOfUri(playingItem.uri);
                    } else {
                        playlistIndex = -1;
                    }
                }
                // An index that fails isValidIndex, such as -1 when nothing matched, leaves the
                // new playlist's own current index unchanged.
                if (newPlaylist.isValidIndex(playlistIndex)) {
                    newPlaylist.setCurrentIndex(playlistIndex);
                }
            }
            // Copying the service's state lets the list rows show playing or paused for the
            // carried-over track.
            newPlaylist.state = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.errorCount = 0;
    }

    /**
     * Null or empty text is ignored. The one Toast is created on first use and then reused by
     * setText.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * -1 means derive the selected colour from the toolbar theme style. normalColor starts as the
     * selected colour and is replaced by the theme's inactive colour when a toolbar theme exists. Play,
     * pause, previous, next, title and times use selectedColor; the shuffle and repeat indicators
     * use normalColor.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            // With a -1 argument and no toolbar theme, selectedColor keeps its previous value.
            if (toolbarThemeId != 0) {
                selectedColor = ThemeUtils.getActiveColor(ThemeUtils.obtainTheme(this, toolbarThemeId));
            }
        } else {
            selectedColor = swatchColor;
        }
        normalColor = selectedColor;
        int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            // The inactive colour comes from the toolbar theme based on the selected colour;
            // without a theme both colours are equal.
            normalColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarThemeId), selectedColor);
        }
        ImageView imageview = (ImageView)findViewById(R.id.play);
        if (imageview != null) {
            imageview.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageview1 = (ImageView)findViewById(R.id.pause);
        if (imageview1 != null) {
            imageview1.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textview = (TextView)findViewById(R.id.track_title);
        if (textview != null) {
            textview.setTextColor(selectedColor);
        }
        TextView textview1 = (TextView)findViewById(R.id.time_current);
        if (textview1 != null) {
            textview1.setTextColor(selectedColor);
        }
        ImageView imageview2 = (ImageView)findViewById(R.id.prev);
        if (imageview2 != null) {
            imageview2.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageview3 = (ImageView)findViewById(R.id.next);
        if (imageview3 != null) {
            imageview3.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imagebutton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imagebutton != null) {
            imagebutton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageview4 = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageview4 != null) {
            imageview4.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textview2 = (TextView)findViewById(R.id.time_total);
        if (textview2 != null) {
            textview2.setTextColor(selectedColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, the item exists, it is not a live stream and, for a ringtone, that the device has
     * telephony. Any failure shows a long toast and returns. Otherwise SetRingtoneService receives
     * the item, the playlist folder and the type.
     */
    private void setRingtoneOfType(int trackIndex, int ringtoneType) {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!mounted) {
            // ringtoneType must be a RingtoneManager type value (1, 2 or 4), because
            // getRingtoneTypeLabel throws for anything else.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (!playlist.isValidIndex(trackIndex)) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        Playlist playlist1 = playlist;
        AudioItem audioitem = playlist1.getItem(trackIndex);
        if (audioitem != null) {
            if (audioitem.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            }
            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.example.player.SetRingtoneService.AUDIO_ITEM", audioitem);
            intent.putExtra("com.example.player.SetRingtoneService.AUDIO_FOLDER", playlist1.folder);
            intent.putExtra("com.example.player.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use and silently does nothing if the layout has no total-time
     * view.
     */
    private void setTotalTimeText(String s) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(s);
    }

    /**
     * Marks the track as current in the activity's playlist, takes the item from the adapter and,
     * when a service exists, hands over the playlist and sends a PLAY intent with the index.
     * Nothing happens if the adapter has no item at that index.
     */
    private void playTrack(final int trackIndex) {
        PlaylistAdapter playlistadapter;
        AudioItem audioitem;
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        // recyclerView is set in onCreate and is assumed non-null here.
        playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (playlistadapter != null)
            audioitem = (AudioItem)playlistadapter.getItem(trackIndex);
        else
            audioitem = null;
        if (audioitem == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setContinuePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.example.player.extra.TRACK_INDEX", trackIndex);
            // startService keeps playback running on its own, independently of the bind that
            // onStop later releases.
            startService(intent);
            // Clearing the cached view makes refreshPlayerUi treat the title as unset and rewrite
            // it from the service's now-playing text.
            trackTitleView = null;

            // If the connection was lost, the same intent is used to bind again and
            // onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(s);
    }

    /**
     * Returns "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM (4). Any
     * other value, including request code 3, throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int i) {
        switch (i) {
            default:
                throw new IllegalArgumentException("Invalid type: " + i);

            case 1:
                return getString(R.string.ringtone);

            case 2:
                return getString(R.string.notification_sound);

            case 4:
                return getString(R.string.alarm_sound);
        }
    }

    private void setTrackTitle(String s) {
        // Stored before the view check, so the text survives in the saved state even when the
        // title view is missing.
        statusText = s;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(s);
    }

    /**
     * Publishes a Playlist built from the fixed id, the stored modes and this class name
     * (setTracks is not called, unlike onCreate's direct build). It then asks the manager to
     * expand the four resource arrays and save the result. The spinner stays until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.example.player.Audio609005.PlaylistManager.action.EXPAND");
        intent.setClass(getApplicationContext(), Audio609005_PlaylistManager.class);
        Playlist.Expander expander1 = new Playlist.Expander(this);
        expander1.id = "Audio609005/playlist_1046181_794668_609005";
        expander1.refreshMode = Playlist.RefreshMode.AUTOMATIC;
        expander1.shuffleMode = getShuffleMode();
        expander1.repeatMode = getRepeatMode();
        expander1.ownerClassName = getClass().getName();
        // The static current playlist is set before startService sends the EXPAND request.
        Audio609005_PlaylistManager.setCurrentPlaylist(expander1.build());
        intent.putExtra("com.example.player.PlaylistManager.extra.FILES_RES_ID", R.array.Audio609005_track_files);
        intent.putExtra("com.example.player.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio609005_track_titles);
        intent.putExtra("com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio609005_track_descriptions);
        intent.putExtra("com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio609005_track_types);
        intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", "Audio609005_playlist.json");
        intent.putExtra("com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * The adapter is created on the first call and later calls only swap in the new playlist, so
     * the row listeners stay wired to this activity.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistadapter1 = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio609005);
            recyclerView.setAdapter(playlistadapter1);
        } else {
            PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistadapter != null)
                playlistadapter.setPlaylist(playlist);
        }
        // getPreferences is this activity's own preference file, separate from the shared getPrefs
        // file used for the modes; listIndex is the scroll position written by savePlaybackState.
        SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedpreferences != null) {
            int i = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(i);
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play runs only if the service is stopped, or paused on a different playlist.
                // A paused session of this same playlist is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);
                // Cleared even when the service state blocked the auto-play, so the launch request
                // is never retried.
                autoPlayTrack = -1;
            } else {
                // With nothing pending the method ends here and skips the reset below.
                if (!autoPlayPending)
                    return;
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shared file that holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.example.player.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sharedpreferences = getPrefs();
        Playlist.RepeatMode repeat;
        if (sharedpreferences != null) {
            // A missing key gives OFF; a stored name that is not a RepeatMode makes valueOf throw
            // IllegalArgumentException.
            repeat = Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeat = null;
        }
        // The playlist and service fallbacks only apply when no preferences object was obtained.
        if (repeat == null) {
            if (playlist != null)
                return playlist.repeatMode;
            if (audioService != null)
                return audioService.getRepeatMode();
            repeat = Playlist.RepeatMode.OFF;
        }
        return repeat;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences sharedpreferences = getPrefs();
        Playlist.ShuffleMode mode;
        if (sharedpreferences != null) {
            // A missing key gives SEQUENTIAL; an unknown stored name throws from valueOf.
            mode = Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the list scroll position and, when a playlist exists, its state name and current index
     * into this activity's preferences; it does nothing before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 comes back when no row is fully visible, for example when a single row is taller
            // than the list, and is stored as 0.
            if (i == -1)
                i = 0;
            SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedpreferences != null) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist isSameAs this one, whether it is playing, paused
     * or stopped.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // The write-settings check only exists from API 23; older versions always report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this))
                return canWrite;
            else
                canWrite = false;
        }
        return canWrite;
    }

    /**
     * Reports telephony unless the device explicitly says it has no phone radio (PHONE_TYPE_NONE). A
     * missing TelephonyManager counts as telephony.
     */
    private boolean hasTelephony() {
        // A device counts as a phone unless its TelephonyManager reports PHONE_TYPE_NONE, so the
        // ringtone option disappears only on devices known to have no phone radio.
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasPhone;
        if (telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            hasPhone = true;
        else
            hasPhone = false;
        return hasPhone;
    }

    /**
     * Swaps the refresh item's action view for a ProgressBar. Before the menu exists it only
     * records the request, and onCreateOptionsMenu replays it.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (refreshItem != null) {
            refreshItem.setActionView(new ProgressBar(this));
            pending = false;
        } else {
            pending = true;
        }
        refreshProgressPending = pending;
    }

    /**
     * Zeroes the bar and time text without touching the play buttons or the title.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void hideRefreshProgress() {
        // Restores the normal refresh icon and drops any request still pending.
        if (refreshItem != null)
            refreshItem.setActionView(null);
        refreshProgressPending = false;
    }

    /**
     * Rebuilds the player area from the service. When the service holds this playlist the bar is
     * enabled, the maximum, position, times and title come from the service, and the progress
     * runnable starts if playing. Otherwise everything resets to "0:00" and no_track, the blink
     * stops and the list redraws.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingOurPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isActive()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title view is cached,
                    // when no text was set, or when it shows no_track, so an error message set
                    // earlier stays visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // -1 means the service does not know the duration yet, so "0:00" is shown.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.formatTime(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each refresh. Only user drags seek, and only
                // while the service holds this playlist; the time text follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingOurPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar) {
                    }

                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                // recyclerView must exist here; the list is redrawn so the rows drop any playing
                // marker.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes the current playlist statically and asks the manager to write it to the JSON file;
     * the PLAYLIST_SAVED broadcast that follows needs no handling.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.example.player.Audio609005.PlaylistManager.action.SAVE");
        intent.setClass(this, Audio609005_PlaylistManager.class);
        intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", "Audio609005_playlist.json");
        Playlist playlist1 = playlist;
        Audio609005_PlaylistManager.setCurrentPlaylist(playlist1);
        startService(intent);
    }

    private void startBlink() {
        if (blinker != null)
            blinker.start();
    }

    void stopBlink() {
        // Skipped entirely when the time view was never looked up; the blink runnable does nothing
        // without that view anyway.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            // Stopping may catch the blink in its hidden phase, so the time is forced visible
            // again.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons() {
        // Both modes come from stored preferences, not from the playlist object.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onPlaylistItemClick(int i) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (i < 0)
            return;
        playTrack(i);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the track index;
     * onContextItemSelected decodes both. Group 6 (track info) is added only when the item exists,
     * and group 1 (ringtone) needs telephony.
     */
    @Override
    public final void buildContextMenu(ContextMenu menu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, i, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio609005_activity_title);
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
        // The parent activity class names come from the activity_000_classes resource array.
        String as[] = getResources().getStringArray(R.array.activity_000_classes);
        return as;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the write-settings screen opened by requestWriteSettingsAndSet. If writing is now
        // allowed, the saved ringtone request moves on to the storage-permission step; otherwise
        // it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1)
                    setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches by view id. Prev and next use the service when it holds this playlist, else they
     * move the selection locally. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
     * and back to OFF, each with a confirmation toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play always hands the activity's playlist to the service first, replacing any
                // other playlist it held.
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                int trackIndex;
                // Without a playlist, index 0 is requested.
                if (playlist != null)
                    trackIndex = playlist.getCurrentIndex();
                else
                    trackIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.example.player.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.example.player.extra.PLAYER_TYPE", 0);
                startService(intent);
                buildEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent1 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent1);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent2);
            }
        }
        else if (viewId == R.id.prev) {
            // When the service holds this playlist it moves the track itself; otherwise only the
            // highlighted row moves and the list is redrawn.
            if (isPlayingOurPlaylist()) {
                Intent intent3 = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent3);
            } else if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next) {
            if (isPlayingOurPlaylist()) {
                Intent intent4 = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent4);
            } else if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
                if (adapter1 != null)
                    adapter1.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Anything other than SEQUENTIAL is treated as on, so one tap always lands on the
            // opposite state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeat = getRepeatMode();
            switch (repeat) {
                case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); return;
                case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); return;
                case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); return;
                default: return;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        // The item id is the track index set in buildContextMenu; -1 means the item carries no
        // track and goes to the base class.
        int itemCode = menuitem.getItemId();
        if (itemCode == -1)
            return super.onContextItemSelected(menuitem);

        int trackIndex = itemCode;
        // Set by groups 16 to 18 when the service holds this playlist and the chosen track is its
        // current one.
        boolean flag = false;
        int groupId = menuitem.getGroupId();
        switch (groupId) {
            case 1:
                if (!ringtoneMenuEnabled)
                    break;
                // Ringtone, notification and alarm all need write-settings access first; with it
                // they go straight to the storage-permission step, and without it through the
                // settings screen.
                if (canWriteSettings()) {
                    setRingtoneWithPermission(1, trackIndex);
                    return true;
                }
                requestWriteSettingsAndSet(1, trackIndex);
                return true;
            case 2:
                if (!notificationMenuEnabled)
                    break;
                if (canWriteSettings()) {
                    setRingtoneWithPermission(2, trackIndex);
                    return true;
                }
                requestWriteSettingsAndSet(2, trackIndex);
                return true;
            case 3:
                if (!alarmMenuEnabled)
                    break;
                if (canWriteSettings()) {
                    setRingtoneWithPermission(3, trackIndex);
                    return true;
                }
                requestWriteSettingsAndSet(3, trackIndex);
                return true;
            case 4:
                if (!shareMenuEnabled)
                    break;
                // Share text comes from buildListeningText. When that is empty, the text is
                // listening_to formatted with AccentColorHelper.getDisplayName for themeColor.
                Intent clickIntent = null;
                if (this.playlist != null) {
                    AudioItem shareItem = this.playlist.getItem(trackIndex);
                    if (shareItem != null) {
                        String shareMessage = this.buildListeningText(shareItem);
                        if (shareMessage.length() == 0)
                            shareMessage = this.getString(R.string.listening_to, new Object[] {
                                        AccentColorHelper.getDisplayName(this, this.themeColor)
                                        });
                        clickIntent = new Intent("android.intent.action.SEND");
                        clickIntent.setType("text/plain");
                        clickIntent.putExtra("android.intent.extra.TEXT", shareMessage);
                    } else {
                        int errorResId = R.string.error_could_not_get_selected_item;
                        Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                    }
                } else {
                    int errorResId = R.string.error_no_playlist;
                    Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                }
                if (clickIntent == null)
                    break;
                this.startActivity(clickIntent);
                return true;
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        item.type.isLiveStream();
                        // Stored before showDialog(3) because onPrepareDialog reads pendingItem to
                        // start the lookup.
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                return true;

            // Download then play: only for downloadable items that are not live streams. The cache
            // service receives a PendingIntent that later starts AudioService with PLAY, the track
            // index, the playlist id and prefix, an optional title and a pending manager load
            // intent.
            case 11:
                if (playlist != null) {
                    AudioItem tempItem = playlist.getItem(trackIndex);
                    if (tempItem != null && tempItem.isDownloadable() && !tempItem.type.isLiveStream()) {
                        // PendingIntents that differ only in extras are treated as the same by the
                        // system. A fresh request code from IdGenerator keeps each download's play
                        // intent separate, so an earlier one is not reused.
                        int requestCode = IdGenerator.next();
                        Playlist freshPlaylist = playlist;
                        String trackTitle = tempItem.title;

                        Intent service_intent = new Intent("com.example.player.audio.action.PLAY", null, this, AudioService.class);
                        service_intent.putExtra("com.example.player.extra.TRACK_INDEX", trackIndex);
                        service_intent.putExtra("com.example.player.extra.PLAYER_TYPE", 0);
                        if (freshPlaylist != null)
                            service_intent.putExtra("com.example.player.extra.PLAYLIST_ID", freshPlaylist.id);

                        service_intent.putExtra("com.example.player.extra.PLAYLIST_MANAGER_PREFIX", Audio609005_PlaylistManager.getPreferencesName());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            service_intent.putExtra("com.example.player.extra.TITLE", trackTitle);
                        }

                        Intent launchIntent = Audio609005_PlaylistManager.createLoadIntent(this, "Audio609005_playlist.json");
                        int launchRequestCode = IdGenerator.next();
                        PendingIntent playlistManagerIntent = PendingIntent.getService(this, launchRequestCode, launchIntent, 0);
                        service_intent.putExtra("com.example.player.extra.PLAYLIST_LOAD_INTENT", playlistManagerIntent);

                        PendingIntent responseIntent = PendingIntent.getService(this, requestCode, service_intent, 0);
                        if (responseIntent != null) {
                            // With a bound cache service the download is requested directly;
                            // otherwise the same request goes out as a DOWNLOAD intent with
                            // AUTOPLAY set.
                            if (cacheService != null) {
                                cacheService.downloadWithOptions(tempItem.uri, false, true, responseIntent);
                            } else {
                                Intent copyIntent = new Intent("com.example.player.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                copyIntent.putExtra("com.example.player.extra.FROM_URI", tempItem.uri);
                                copyIntent.putExtra("com.example.player.extra.AUTOPLAY", true);
                                copyIntent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", responseIntent);
                                startService(copyIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        int errorMessageId = R.string.error_unable_to_start_audio_service;
                        Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            // Download only: the same eligibility check, without a follow-up play.
            case 12:
                if (playlist != null) {
                    AudioItem tempItem = playlist.getItem(trackIndex);
                    if (tempItem != null && tempItem.isDownloadable() && !tempItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(tempItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.example.player.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.example.player.extra.FROM_URI", tempItem.uri);
                        downloadIntent.putExtra("com.example.player.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;

            // Cancelling needs both a playlist and a bound cache service; there is no intent
            // fallback here.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem tempItem = playlist.getItem(trackIndex);
                    if (tempItem != null) {
                        cacheService.cancelDownload(tempItem.uri);
                        return true;
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(trackIndex);
                buildEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause, stop and rewind reset the service's error count and continue-playback flag
            // before acting on the current track.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // Pause, stop and rewind act only when the service holds this playlist and the
                    // track is its current one.
                    if (isSamePlaylist && playlist.isCurrentIndex(trackIndex)) {
                        flag = true;
                    }

                    if (flag) {
                        audioService.errorCount = 0;
                        audioService.setContinuePlayback(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (isSamePlaylist && playlist.isCurrentIndex(trackIndex)) {
                        flag = true;
                    }

                    if (flag) {
                        audioService.errorCount = 0;
                        audioService.setContinuePlayback(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;

            // Rewind seeks to 0 for the current track. For any other track only the stored cache
            // position is reset, and only when a cache service is bound; the list then redraws.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (isSamePlaylist && playlist.isCurrentIndex(trackIndex)) {
                        flag = true;
                    }

                    boolean needsRefresh = false;
                    if (flag) {
                        audioService.errorCount = 0;
                        audioService.setContinuePlayback(false);
                        int newPosition = 0;
                        audioService.seekTo(newPosition);
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getTrackKey(trackIndex), 0);
                        }
                        needsRefresh = true;
                    } else if (cacheService != null) {
                        cacheService.setPlaybackPosition(playlist.getTrackKey(trackIndex), 0);
                        needsRefresh = true;
                    }

                    if (needsRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Deletes the cached copy, through the bound service when present or else through a
            // DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem tempItem = playlist.getItem(trackIndex);
                    if (tempItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(tempItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.example.player.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.example.player.extra.FROM_URI", tempItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuitem);
        }

        // Every case that breaks lands here, so the event counts as handled even when nothing was
        // done.
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // super.onCreate runs first; the findViewById calls below depend on the content view
        // already being set.
        super.onCreate(bundle);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio609005_activity_title);
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // NO_ID (-1) lets the inflated layout keep its own root id instead of taking the
            // stub's id.
            controls.setInflatedId(-1);
            View inflatedView = controls.inflate();
            if (inflatedView == null) {
                controls.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // recyclerView is required; later code such as playTrack and refreshPlayerUi uses it
        // without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1)
            themeColor = AccentColorHelper.getAccentColor(this);

        boolean savedShowingTrackInfo = false;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            // A lookup in progress counts like a showing dialog when onCreate picks the playlist
            // max age below.
            savedShowingTrackInfo = (pendingItem != null);
            trackTitle = bundle.getString("TrackInfoTitle");
            trackAlbum = bundle.getString("TrackInfoAlbum");
            trackArtist = bundle.getString("TrackInfoArtist");
            trackYear = bundle.getString("TrackInfoYear");
            trackShoutcast = bundle.getString("TrackInfoShoutcast");
            trackDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, the playlist is either loaded from its saved file (expandable
        // arrays) or built straight from the resource arrays and shown at once. When the manager
        // is busy, onCreate only waits for its broadcast.
        if (!Audio609005_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio609005_track_types, R.array.Audio609005_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis;
                // A zero max age replaces the usual 86400000 ms (24 hours) while the info dialog
                // was open or pending.
                if (showingTrackInfo || savedShowingTrackInfo)
                    maxAgeMillis = 0L;
                else
                    maxAgeMillis = 86400000L;
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.Expander expander1 = new Playlist.Expander(this);
                expander1.id = "Audio609005/playlist_1046181_794668_609005";
                expander1 = expander1.setTracks(this, R.array.Audio609005_track_files, R.array.Audio609005_track_titles, R.array.Audio609005_track_descriptions, R.array.Audio609005_track_types);
                expander1.refreshMode = Playlist.RefreshMode.AUTOMATIC;
                expander1.shuffleMode = getShuffleMode();
                expander1.repeatMode = getRepeatMode();
                expander1.ownerClassName = getClass().getName();
                Playlist playlist1 = expander1.build();
                playlist = playlist1;
                refreshPlaylistView();
            }
        } else {
            if (bundle == null) {
                // Only a fresh start recomputes the flags here; after recreation the values
                // restored from the bundle stand.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio609005_track_types, R.array.Audio609005_track_files);
            }
            // An expansion already running gets its spinner back, possibly deferred until the menu
            // exists.
            if (Audio609005_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }
        // The volume keys adjust playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 derives the colours from the toolbar theme; onToolbarSwatchReady may apply them again
        // later with a real swatch.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the info dialog built on audio_track_info; OK and cancel both clear
        // showingTrackInfo so onPrepareDialog stops refilling it.
        if (id == 2) {
            LayoutInflater layoutinflater = LayoutInflater.from(this);
            trackInfoView = layoutinflater.inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialoginterface, int j) {
                    showingTrackInfo = false;
                }

            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface) {
                    showingTrackInfo = false;
                }

            }).create();
        }
        // Dialog 3 is an indeterminate progress dialog. Cancelling it stops the lookup and
        // discards the dialog, but only while a task reference is held.
        if (id == 3) {
            ProgressDialog progressdialog = new ProgressDialog(this);
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface) {
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }

            });
            return progressdialog;
        } else {
            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced to show in the toolbar with its icon; when disabled it is removed from
        // the menu.
        if (shareActionEnabled) {
            MenuItem menuitem1 = menu.findItem(R.id.share);
            if (menuitem1 != null) {
                menuitem1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuitem1 != null) {
                    menuitem1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuitem1.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. A spinner requested before this
        // point is applied now that the item is available.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending)
                showRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The lookup is cancelled so it does not run on after the activity is gone.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        // Dropped so that any callback still running after destruction sees no service.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean flag = false;
        int i = menuitem.getItemId();
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeat;
        // goto_current_track always shows the no_current_track toast.
        if (i == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            flag = true;
        } else if (i == R.id.refresh) {
            // The scroll position is saved first, because the expanded playlist replaces the
            // adapter's data and refreshPlaylistView scrolls back to listIndex.
            savePlaybackState();
            expandPlaylist();
            buildEventName();
            getActivityTitleForAnalytics();
            flag = true;
        } else if (i == R.id.repeat_mode_all) {
            // The repeat items need a playlist; without one flag stays false and the base class
            // handles the item.
            if (playlist != null) {
                repeat = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeat, null);
                flag = true;
            }
        } else if (i == R.id.repeat_mode_off) {
            if (playlist != null) {
                repeat = Playlist.RepeatMode.OFF;
                setRepeatMode(repeat, null);
                flag = true;
            }
        } else if (i == R.id.repeat_mode_single) {
            if (playlist != null) {
                repeat = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeat, null);
                flag = true;
            }
        } else if (i == R.id.share) {
            String realtext = "";
            // While the service is active the text comes from its now-playing text (unless it is
            // no_track) plus the current item's share uri; otherwise from the playlist's current
            // item through buildListeningText.
            if (audioService != null && audioService.isActive()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                    realtext = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem tempItem = audioService.getCurrentItem();
                if (tempItem != null && tempItem.hasShareUri()) {
                    if (realtext.length() > 0)
                        realtext = (new StringBuilder()).append(realtext).append(" ").toString();
                    realtext = (new StringBuilder()).append(realtext).append(tempItem.uri).toString();
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                realtext = buildListeningText(playlist.getCurrentItem());
            }
            if (realtext.length() == 0)
                realtext = getString(R.string.listening_to, new Object[] {
                            AccentColorHelper.getDisplayName(this, themeColor)
                            });
            Intent intent1 = new Intent("android.intent.action.SEND");
            intent1.setType("text/plain");
            intent1.putExtra("android.intent.extra.TEXT", realtext);
            startActivity(intent1);
            flag = true;
        } else if (i == R.id.shuffle_mode_off) {
            // The shuffle items take effect but leave flag false, so the base class also receives
            // them.
            mode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(mode, null);
        } else if (i == R.id.shuffle_mode_on) {
            mode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(mode, null);
        } else if (i == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            // Stop counts as handled even without a service.
            flag = true;
        }

        return flag || super.onOptionsItemSelected(menuitem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the scroll position current when the activity is stopped or
        // killed.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 refills its views only while showingTrackInfo is set. Dialog 3 starts the
        // lookup for pendingItem, or posts a no-info notice when there is none.
        if (id == 2) {
            if (showingTrackInfo) {
                refreshTrackInfoViews();
            }
        } else if (id == 3) {
            AudioItem item = pendingItem;
            if (item != null) {
                // Live streams fetch stream metadata when hasNewHtml accepts the uri; otherwise
                // the info appears at once with ShoutcastInfo.empty(), which applyTrackInfo treats
                // as no data.
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        Audio609005_StreamInfoCallback listener = new Audio609005_StreamInfoCallback(this, item);
                        MetadataFetchTask streamTask = new MetadataFetchTask(listener);
                        metadataTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.pendingItem = item;
                TrackInfoCallback infoListener = new Audio609005_TrackInfoCallback(this, item);
                // Assets are opened through AssetManager.openFd under the playlist folder: folder
                // "audio" and uri "a.mp3" give "audio/a.mp3", and an empty or null folder uses the
                // uri alone.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    metadataTask = assetTask;
                    try {
                        String uri = item.uri;
                        // the playlist may still be loading after a rotation
                        String folder = playlist != null ? playlist.folder : null;
                        String s2;
                        if (folder != null && !"".equals(folder))
                            s2 = (new StringBuilder()).append(folder).append("/").append(uri).toString();
                        else
                            s2 = uri;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(s2) });
                        return;
                    } catch (IOException ioexception) {
                        // On IOException both references are cleared and an error runnable is
                        // posted, so the lookup never starts and the progress dialog is not left
                        // waiting for it.
                        ioexception.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (mainHandler != null)
                            mainHandler.post(new Audio609005_AssetOpenErrorRunnable(this, item));
                        return;
                    }
                }
                // Any other item goes to StreamInfoTask with its uri.
                StreamInfoTask remoteTask = new StreamInfoTask(infoListener);
                metadataTask = remoteTask;
                remoteTask.execute(new String[] { item.uri });
                return;
            }
            if (mainHandler != null) {
                mainHandler.post(new Audio609005_NoTrackInfoRunnable(this));
            }
        }
    }

    /**
     * Fills the info dialog's views from the track fields once the dialog view exists. Each
     * section (artist, album, year, stream info, description) shows only when its text is
     * non-empty. The heading, line and text are hidden together (GONE) otherwise.
     */
    void refreshTrackInfoViews() {
        if (trackInfoView != null) {
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String localTitle;
                // A null or empty title shows track_has_no_title instead of a blank heading.
                if (trackTitle != null && trackTitle.length() > 0) {
                    localTitle = trackTitle;
                } else {
                    localTitle = getString(R.string.track_has_no_title);
                }
                titleText.setText(localTitle);
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackArtist != null && trackArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The saved scroll is applied in a posted runnable so it happens after
                        // layout. It only runs when the description section shows.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Clears the pending lookup, as showTrackInfo does, and starts the info dialog at the top for
     * the new track.
     */
    void resetTrackInfoState() {
        metadataTask = null;
        pendingItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Checks the submenu entries against the stored modes each time the menu opens, so they stay
     * correct after the toolbar toggles change them.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle_mode = menu.findItem(R.id.shuffle_mode);
        if (shuffle_mode != null) {
            SubMenu shuffle_submenu = shuffle_mode.getSubMenu();
            if (shuffle_submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the on entry.
                int code = mode != Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_on : R.id.shuffle_mode_off;

                MenuItem modeItem = shuffle_submenu.findItem(code);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeat_mode = menu.findItem(R.id.repeat_mode);
        if (repeat_mode != null) {
            SubMenu repeat_submenu = repeat_mode.getSubMenu();
            if (repeat_submenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                // OFF and any unlisted repeat value check the off entry.
                int code = R.id.repeat_mode_off;

                switch (repeat) {
                case ALL_TRACKS: {
                    code = R.id.repeat_mode_all;
                    break;
                }

                case ONE_TRACK: {
                    code = R.id.repeat_mode_single;
                    break;
                }

                default: break;
                }

                MenuItem repeatItem = repeat_submenu.findItem(code);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[]) {
        // Request codes 1, 2 and 3 continue with RingtoneManager types 1, 2 and 4. A denial does
        // nothing, and the pending fields are cleared for every request code, including ones
        // passed to the base class.
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneOfType(permissionTrackIndex, 1);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneOfType(permissionTrackIndex, 2);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneOfType(permissionTrackIndex, 4);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to an expandable playlist resets the ads and refreshes from the manager's
        // stored status: EXPANDED expands again, SAVED reloads with a 24-hour max age, and any
        // other status does nothing.
        if (playlistExpandable) {
            AdHelper.resetAds();
            PlaylistStatus playliststatus = Audio609005_PlaylistManager.getStoredStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playliststatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Written only when non-null; onCreate reads a missing key as null.
        if (pendingItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read only while the dialog shows. Otherwise the key is omitted and
        // onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackTitle);
        bundle.putString("TrackInfoAlbum", trackAlbum);
        bundle.putString("TrackInfoArtist", trackArtist);
        bundle.putString("TrackInfoYear", trackYear);
        bundle.putString("TrackInfoShoutcast", trackShoutcast);
        bundle.putString("TrackInfoDescription", trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with a START intent unless a bind is done or pending. The connection callback, not
        // this call, sets audioService.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.example.player.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.example.player.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            cacheBound = bindService(new Intent("com.example.player.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        // The three local receivers are registered once per start and unregistered in onStop; the
        // null checks prevent double registration.
        if (audioReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.example.player.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.example.player.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.example.player.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.example.player.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.example.player.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentfilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentfilter1 = new IntentFilter("com.example.player.SetRingtoneService.RINGTONE_SET");
            intentfilter1.addAction("com.example.player.SetRingtoneService.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentfilter1);
        }
        if (playlistReceiver == null) {
            IntentFilter intentfilter2 = new IntentFilter("com.example.player.Audio609005.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter2.addAction("com.example.player.Audio609005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter2.addAction("com.example.player.Audio609005.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter2.addAction("com.example.player.Audio609005.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter2.addAction("com.example.player.Audio609005.PlaylistManager.broadcast.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentfilter2);
        }
        // Resets the player area from whatever service is already connected; a later connection
        // refreshes it again.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio609005_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding only releases the binding; playback started through startService keeps
        // running.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int toolBarColor, int selectColor) {
        // -1 leaves the controls' background as is. The colours are reapplied in every case, and a
        // -1 select colour derives them from the toolbar theme.
        if (toolBarColor != -1) {
            toolbarColor = toolBarColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(selectColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main as the content layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.example.player.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.example.player.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts: LOADED and EXPANDED adopt the manager's playlist
     * with the stored modes, NOT_LOADED starts an expansion, and an ERROR with status
     * ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean equals = "com.example.player.Audio609005.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean shareWithService = true;
            if (equals) {
                // Decided before the playlist field is replaced, because it compares the service's
                // playlist with the old one. No service, or a service holding a different
                // playlist, means no hand-over; an empty service or an isSameAs playlist means
                // hand-over.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    shareWithService = false;
                }
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode mode = getShuffleMode();
                Playlist loaded = Audio609005_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = mode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // Only the loaded case saves at once, so the stored modes are written back
                    // into the file.
                    savePlaylist();
                    if (shareWithService) {
                        // shareWithService can only be true when audioService was non-null above.
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    refreshPlayerUi();
                    // A service already paused on this playlist gets the blinking time display.
                    if (audioService != null && isPlayingOurPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            if ("com.example.player.Audio609005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist exists yet, so one is built by expanding the resource arrays.
                expandPlaylist();
                return;
            }
            if ("com.example.player.Audio609005.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    shareWithService = false;
                }
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode mode = getShuffleMode();
                Playlist expanded = Audio609005_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = mode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (shareWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                hideRefreshProgress();
                return;
            }
            if (!"com.example.player.Audio609005.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.example.player.Audio609005.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.example.player.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // The status extra must be a PlaylistStatus name; valueOf throws on anything
                    // else.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every service broadcast unless the service holds this playlist, so events from
     * another screen's playlist never touch this UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingOurPlaylist()) {
                return;
            }
            if ("com.example.player.broadcast.STATE_CHANGED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.example.player.extra.STATE");
                intent.getIntExtra("com.example.player.extra.PLAYER_TYPE", 0);
                // The state extra must name an AudioService.State; valueOf throws for null or
                // unknown text.
                switch (AudioService.State.valueOf(stringExtra)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // Stopping blanks the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.example.player.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra moves the bar and text to 0.
                    int intExtra = intent.getIntExtra("com.example.player.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(intExtra);
                    setCurrentTimeText(TimeFormatter.formatTime(intExtra));
                }
                return;
            }
            if ("com.example.player.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.example.player.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. Non-empty text is blanked while the
                // service is stopped and the title shows something other than no_track, so a
                // stopped player shows no stale name.
                if (stringExtra != null && stringExtra.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        stringExtra = "";
                    }
                } else {
                    stringExtra = getString(R.string.no_track);
                }
                setTrackTitle(stringExtra);
                return;
            }
            // TRACK_CHANGED gets no handling here; ERROR shows its message as the title when one
            // is given.
            if (!"com.example.player.broadcast.TRACK_CHANGED".equals(action)
                    && "com.example.player.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.example.player.extra.ERROR_MESSAGE");
                if (stringExtra != null) {
                    setTrackTitle(stringExtra);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute. doInBackground reads the activity's playlist
         * and services through it from a worker thread.
         */
        Audio609005 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Runs only with a playlist and a cache service. The service-bound branch also
            // corrects play statuses, while the other branch fixes cached flags only.
            if (playlist != null && activity.cacheService != null) {
                boolean storageAvailable = CachePreferences.isCacheEnabled();
                boolean downloadAllowed = CachePreferences.isQueueEnabled();
                if (activity.audioService != null) {
                    boolean ours = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // isCurrent is only acted on together with ours, so items of a playlist the
                    // service is not playing never count as current.
                    AudioItem current = ours ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(current);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A cached entry whose file is missing, or whose cache is
                                // disabled, loses its cached flag. A DOWNLOADED entry not yet
                                // flagged becomes cached if its file exists, otherwise its status
                                // drops to NONE.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFileOnDisk(cacheItem.fileName))) {
                                        activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                        activity.cacheService.setCached(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status state = cacheItem.status;
                                // Queued entries are started when the queue preference allows it
                                // and the item is downloadable and not live. A PLAYING or
                                // STREAMING status left on a track that is not the current one
                                // becomes STOPPED.
                                if (downloadAllowed && state == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) && (!ours || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track of this playlist gets STREAMING or PLAYING while
                            // playing and PAUSED while paused; any other service state leaves it
                            // untouched.
                            if (ours && isCurrent) {
                                AudioCacheService service;
                                CacheItem.Status newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.Status.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // Skips the update and the changed flag for the current
                                        // track when the service neither plays nor pauses.
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.Status.PAUSED;
                                }
                                service.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the cached flags and DOWNLOADED statuses are
                    // reconciled, by the same rules as above.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                        activity.cacheService.setCached(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Boxed because the raw AsyncTask returns Object; onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean result = (Boolean) o;
            // The list is redrawn only when some status changed and the task was not cancelled.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
