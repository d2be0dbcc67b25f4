/*
 * Runs each screen's playlist manager jobs from start to finish. Every test launches the screen
 * through Host, waits for the manager's local broadcasts, then checks three things: the order of
 * broadcasts heard, the tracks the list shows, and the JSON file saved in the app's files folder.
 * Tests set up their case before launch by writing a saved file with save or by pointing
 * UnreadableAsset.path at an asset. close resets that static path, unregisters the listener and
 * tears down any live controller, so each parameter run starts from nothing.
 */
package com.dorreto.shvets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ProgressBar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The playlist managers' jobs (LOAD, EXPAND, SAVE) as each screen starts them, run from the
 * launcher activity with the manager service run by the Host, heard through local broadcasts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = {Host.class, PlaylistManagerTest.UnreadableAsset.class})
public class PlaylistManagerTest {

    /** Opening the asset at {@link #path} fails, as it would for an entry the app can't read. */
    @Implements(value = AssetManager.class, isInAndroidSdk = false)
    public static class UnreadableAsset extends ShadowArscAssetManager14 {
        /**
         * The field is static and volatile because it is set on the test thread and read wherever
         * the asset is opened, which may be the manager's worker thread; null matches no file
         * name.
         */
        static volatile String path;

        @Implementation
        protected static long nativeOpenAsset(long ptr, String fileName, int accessMode)
                throws FileNotFoundException {
            // equals on a null path is false, so with no path set every asset opens normally.
            if (fileName.equals(path)) {
                throw new FileNotFoundException(fileName);
            }
            // Every name other than path goes to ShadowArscAssetManager10's native open, so other
            // assets still read.
            return ShadowArscAssetManager10.nativeOpenAsset(ptr, fileName, accessMode);
        }
    }

    // The name pattern "{0}" labels each run with the screen name, which is also the first
    // constructor argument.
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"Audio609003", Audio609003.class}, {"Audio609005", Audio609005.class}});
    }

    /** The arrays with their .m3u entry replaced by the two tracks it lists. */
    private static final List<String> EXPANDED = Arrays.asList("silence.wav",
            "http://example.com/audio/sample.mp3", "http://example.com/stream/live",
            "track_a.wav", "track_b.wav");

    /** A saved playlist unlike the expanded one, so a load is told apart from an expand. */
    private static final List<String> SAVED = Arrays.asList("track_b.wav", "silence.wav");

    // One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000; the tests date saved files in
    // fractions and multiples of it.
    private static final long DAY = 86400000L;

    private final String screen;
    private final Class<? extends Activity> screenClass;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private BroadcastReceiver listener;
    private ActivityController<? extends Activity> controller;

    public PlaylistManagerTest(String screen, Class<? extends Activity> screenClass) {
        this.screen = screen;
        this.screenClass = screenClass;
    }

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"ERROR", "PLAYLIST_NOT_LOADED", "PLAYLIST_LOADED",
                "PLAYLIST_SAVED", "PLAYLIST_EXPANDED"}) {
            // For Audio609003 and "PLAYLIST_SAVED" this adds
            // "com.example.player.Audio609003.PlaylistManager.broadcast.PLAYLIST_SAVED", so only
            // this screen's manager is heard.
            filter.addAction("com.example.player." + screen + ".PlaylistManager.broadcast." + name);
        }
        // A filter must hold every category an intent carries, so broadcasts sent with the default
        // category need it here to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        listener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String status = intent.getStringExtra(
                        "com.example.player.PlaylistManager.extra.STATUS");
                // Keeps only the text after the last dot, plus ":status" when the extra is set; a
                // NOT_LOADED action with status NOT_FOUND is recorded as
                // "PLAYLIST_NOT_LOADED:NOT_FOUND", and a save with no status as "PLAYLIST_SAVED".
                heard.add(action.substring(action.lastIndexOf('.') + 1)
                        + (status != null ? ":" + status : ""));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(listener, filter);
    }

    @After
    public void close() {
        // The static path outlives the test, so clearing it keeps later tests from failing to read
        // the asset.
        UnreadableAsset.path = null;
        LocalBroadcastManager.getInstance(app).unregisterReceiver(listener);
        // controller is null when no screen was launched, or when a test already destroyed it and
        // cleared the field.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private Activity launch() {
        // Kept in the field so tests can drive the lifecycle and close can destroy the screen.
        controller = Host.launch(screenClass);
        return controller.get();
    }

    /** Settles until the broadcast is heard: the manager's worker thread may lag the looper. */
    private void await(String broadcast) {
        // Polls in 50 ms settles for up to 30 s. A broadcast never heard fails the assertion
        // below, with everything heard so far in its message.
        long deadline = System.currentTimeMillis() + 30000;
        while (! heard.contains(broadcast) && System.currentTimeMillis() < deadline) {
            Host.settle(50);
        }
        // One more settle after the broadcast arrives, so work queued behind it, such as the list
        // update, runs before the caller asserts.
        Host.settle();
        assertTrue(heard + " lacks " + broadcast, heard.contains(broadcast));
    }

    private File savedFile() {
        // For Audio609005 this is "Audio609005_playlist.json" in the app's files folder, where the
        // manager's save is read back from.
        return new File(app.getFilesDir(), screen + "_playlist.json");
    }

    /** Saves a playlist of the given tracks as the screen's, dated the given time. */
    private void save(List<String> uris, long lastModified) throws Exception {
        JSONArray items = new JSONArray();
        for (String uri : uris) {
            items.put(new JSONObject().put("uri", uri).put("title", uri).put("type", "audio"));
        }
        // substring drops the five letters of "Audio", so for Audio609005 the id ends in
        // "_609005".
        String id = screen + "/playlist_1046181_794668_" + screen.substring("Audio".length());
        savedFile().getParentFile().mkdirs();
        Files.write(savedFile().toPath(), new JSONObject().put("id", id).put("items", items)
                .toString().getBytes(StandardCharsets.UTF_8));
        // setLastModified can fail silently, and the file's age is what the tests use to steer
        // load against stale, so failure is asserted.
        assertTrue(savedFile().setLastModified(lastModified));
    }

    private JSONObject savedJson() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(savedFile().toPath()),
                StandardCharsets.UTF_8));
    }

    private List<String> savedUris() throws Exception {
        // Item uris are collected in file order, so the comparison with EXPANDED or SAVED also
        // checks order.
        JSONArray items = savedJson().getJSONArray("items");
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            uris.add(items.getJSONObject(i).getString("uri"));
        }
        return uris;
    }

    /** The tracks the screen's list shows. */
    private List<String> shown() {
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        List<String> uris = new ArrayList<>();
        // A list with no adapter yet yields an empty list instead of a NullPointerException.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            uris.add(adapter.getItem(i).uri);
        }
        return uris;
    }

    private MenuItem menuItem(int id) {
        // Reads the options menu the shadow recorded, so it needs the activity to have created its
        // menu.
        return shadowOf(controller.get()).getOptionsMenu().findItem(id);
    }

    private AudioService audioService() {
        return Host.running(AudioService.class);
    }

    @Test
    public void firstStartExpandsTheArraysAndSavesThem() throws Exception {
        launch();
        await("PLAYLIST_SAVED");

        // With no saved file, the manager reports NOT_FOUND, then expands the arrays, then saves.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED"), heard);
        assertEquals(EXPANDED, shown());
        assertEquals(EXPANDED, savedUris());
    }

    @Test
    public void nextStartLoadsTheSavedFileAndSavesItBack() throws Exception {
        // Half a day old counts as fresh here: the file is loaded instead of expanded.
        save(SAVED, System.currentTimeMillis() - DAY / 2);

        launch();
        await("PLAYLIST_SAVED");

        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        assertEquals(SAVED, shown());
        assertEquals(SAVED, savedUris());
        // The save rewrote the file, so its date moved from half a day ago to within the last six
        // hours.
        assertTrue(savedFile().lastModified() > System.currentTimeMillis() - DAY / 4);
    }

    @Test
    public void staleOrFutureFileIsExpandedAgain() throws Exception {
        // Two dates are each reported STALE: one two days back, and one an hour ahead (DAY / 24 =
        // 3600000 ms).
        for (long date : new long[] {System.currentTimeMillis() - 2 * DAY,
                System.currentTimeMillis() + DAY / 24}) {
            save(SAVED, date);
            heard.clear();

            launch();
            await("PLAYLIST_SAVED");

            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED"), heard);
            assertEquals(EXPANDED, shown());
            assertEquals(EXPANDED, savedUris());
            // Each date needs a fresh launch. Nulling controller stops close from destroying the
            // same screen twice.
            controller.pause().stop().destroy();
            controller = null;
            Host.settle();
        }
    }

    @Test
    public void unreadableFileIsAnErrorLoadingAndIsExpandedAgain() throws Exception {
        savedFile().getParentFile().mkdirs();
        // A truncated JSON object that cannot be parsed, giving ERROR_LOADING instead of
        // NOT_FOUND.
        Files.write(savedFile().toPath(), "{\"id\": \"trunc".getBytes(StandardCharsets.UTF_8));

        launch();
        await("PLAYLIST_SAVED");

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED"), heard);
        assertEquals(EXPANDED, shown());
        assertEquals(EXPANDED, savedUris());
    }

    @Test
    public void refreshExpandsAgainWithProgressKeepingThePlayingTrack() throws Exception {
        // Gives every data source a 60-second duration with no preparation delay, so
        // ShadowMediaPlayer can start playback.
        ShadowMediaPlayer.setMediaInfoProvider(
                dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Activity activity = launch();
        await("PLAYLIST_SAVED");
        ((PlaylistAdapter.PlaylistItemClickListener) activity).onPlaylistItemClick(4);
        Host.settle();
        Playlist before = audioService().getPlaylist();
        assertTrue(audioService().isPlaying());
        heard.clear();

        MenuItem refresh = menuItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // While the expand runs, the refresh item shows a ProgressBar and the screen has already
        // stored "listIndex" in its preferences.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).contains("listIndex"));
        await("PLAYLIST_SAVED");

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertNull(refresh.getActionView());
        Playlist after = audioService().getPlaylist();
        // The refresh builds a new Playlist, yet it keeps index 4 on the same track and playback
        // goes on.
        assertNotSame(before, after);
        assertEquals(4, after.getCurrentIndex());
        assertEquals("track_b.wav", audioService().getCurrentItem().uri);
        assertTrue(audioService().isPlaying());
    }

    @Test
    public void refreshStopsItsProgressOnAnExpandError() throws Exception {
        Activity activity = launch();
        await("PLAYLIST_SAVED");
        heard.clear();
        // Makes the screen's more_tracks.m3u asset fail to open, so the refresh's expand fails.
        UnreadableAsset.path = screen + "/more_tracks.m3u";

        MenuItem refresh = menuItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        await("ERROR:ERROR_EXPANDING");

        // Only the error is heard: no expand or save follows, the progress view is removed, and
        // the list keeps the tracks from the first start.
        assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), heard);
        assertNull(refresh.getActionView());
        assertEquals(EXPANDED, shown());
    }

    @Test
    public void leavingSavesAndComingBackReloads() throws Exception {
        launch();
        await("PLAYLIST_SAVED");
        heard.clear();

        // Pausing and stopping the screen triggers a save of the current playlist.
        controller.pause().stop();
        await("PLAYLIST_SAVED");
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), heard);
        assertEquals(EXPANDED, savedUris());

        // Overwrites the file with SAVED, dated now so it counts as fresh, so the restart must
        // load it rather than keep what it had.
        save(SAVED, System.currentTimeMillis());
        heard.clear();
        controller.restart().resume();
        await("PLAYLIST_SAVED");

        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        assertEquals(SAVED, shown());
    }

    @Test
    public void shuffleAndRepeatModesRideAlongInThePlaylistAndThePreferences() throws Exception {
        Activity activity = launch();
        await("PLAYLIST_SAVED");

        activity.onOptionsItemSelected(menuItem(R.id.shuffle_mode_on));
        activity.onOptionsItemSelected(menuItem(R.id.repeat_mode_all));
        // The menu choices are stored in the shared preferences file named
        // "com.example.player.AudioActivity" under PLAYLIST_MODE and REPEAT_MODE.
        assertEquals("SHUFFLE", app.getSharedPreferences("com.example.player.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", app.getSharedPreferences("com.example.player.AudioActivity", 0)
                .getString("REPEAT_MODE", null));

        heard.clear();
        activity.onOptionsItemSelected(menuItem(R.id.refresh));
        await("PLAYLIST_SAVED");
        // The playlist rebuilt by the refresh picks up both modes.
        Playlist expanded = audioService().getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);

        heard.clear();
        controller.pause().stop();
        await("PLAYLIST_SAVED");
        // Stopping saves again, and the modes appear as top-level fields of the JSON.
        assertEquals("SHUFFLE", savedJson().getString("shuffleMode"));
        assertEquals("ALL_TRACKS", savedJson().getString("repeatMode"));
    }
}
