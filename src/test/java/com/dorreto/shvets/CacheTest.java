/*
 * Runs every test once for each of the two screen classes, with Host standing in for the system's
 * service handling. setUp serves fixed responses from a LocalServer, writes a six-row playlist for
 * the screen, gives rows A and LATER playable media info, and records the downloader's and the
 * cache's local broadcasts. Tests launch the screen, pick context menu items by group and row, and
 * settle until every worker service has stopped. They then check the cache service's items, the
 * cache file saved on disk, the files in the cache directory and the recorded broadcasts.
 */
package com.dorreto.shvets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.ListView;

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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The audio cache jobs run from each screen's context menu groups (11 download and play,
 * 12 download, 13 cancel, 18 restart, 19 delete), the cache sync on binding, and the error paths.
 * Downloads come from a LocalServer through a playlist file the test writes.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = Host.class)
public class CacheTest {

    /**
     * The run is named by the screen class, so a failure shows which screen it came from.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio609003.class}, {Audio609005.class}});
    }

    // playlist rows
    private static final int A = 0, PAGE = 1, GONE = 2, SLOW = 3, LIVE = 4, LATER = 5;
    /**
     * 20000 zero bytes; the downloaded file's length and the last reported progress are both
     * checked against this length.
     */
    private static final byte[] AUDIO = new byte[20000];

    private final Class<? extends Activity> screen;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a fresh instance per test, so this starts empty each time and holds broadcasts
     * in arrival order.
     */
    private final List<Intent> events = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            events.add(intent);
        }
    };
    private LocalServer server;
    /**
     * Indexed by the row constants; setUp fills each slot with the server url that is both the
     * playlist uri and the cache key.
     */
    private final String[] uris = new String[6];
    private ActivityController<? extends Activity> controller;
    /**
     * Set by launch, or directly in a test that starts the cache service without a screen.
     */
    private AudioCacheService cache;

    public CacheTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        // the cache registry is static, so it outlives a test
        for (String name : new String[] {"audio_cache.dat", "other_cache.dat", oldCacheFile()}) {
            AudioCacheService.putCache(name, null);
        }
        // the device's external storage, where the cache directory is, is mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Only these four paths are served; /gone.mp3 and /live get whatever LocalServer answers
        // for an unknown path, which the error test expects to end in ERROR. page.mp3 answers 200
        // but as text/html.
        server = new LocalServer()
                .serve("/a.mp3", 200, "audio/mpeg", AUDIO)
                .serve("/page.mp3", 200, "text/html", "<html>Not here</html>".getBytes())
                .serveSlowly("/slow.mp3", "audio/mpeg", 1024, 1000, 20)
                .serveSlowly("/later.mp3", "audio/mpeg", 1024, 5, 100);
        // The order must match the row constants, since a row's index is its constant; LIVE is the
        // only "stream" row, and the download test checks it never enters the cache.
        String[][] rows = {{"/a.mp3", "A", "audio"}, {"/page.mp3", "Page", "audio"},
                {"/gone.mp3", "Gone", "audio"}, {"/slow.mp3", "Slow", "audio"},
                {"/live", "Live", "stream"}, {"/later.mp3", "Later", "audio"}};
        JSONArray items = new JSONArray();
        for (int i = 0; i < rows.length; i++) {
            uris[i] = server.url(rows[i][0]);
            items.put(new JSONObject().put("uri", uris[i]).put("title", rows[i][1])
                    .put("type", rows[i][2]));
        }
        // Each screen reads its own file, such as Audio609003_playlist.json; the "cache-list" id
        // is what the fresh-service test expects the player to load.
        write(new File(context.getFilesDir(), screen.getSimpleName() + "_playlist.json"),
                new JSONObject().put("id", "cache-list").put("items", items).toString());
        // Only these two rows get a 60000 ms duration for the shadow player, so they are the rows
        // the tests play.
        for (int row : new int[] {A, LATER}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uris[row]),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        }

        IntentFilter filter =
                new IntentFilter("com.example.player.FileDownloader.broadcast.PROGRESS");
        for (String action : new String[] {"ERROR", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE",
                "DOWNLOADING"}) {
            filter.addAction("com.example.player.AudioCache.broadcast." + action);
        }
        // An intent that carries a category matches only a filter that lists it, so without this
        // the cache's broadcasts would not be recorded.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * For example Audio609005_cache.dat; setUp clears it from the registry and the merge and
     * missing-file tests look for it.
     */
    private String oldCacheFile() {
        return screen.getSimpleName() + "_cache.dat";
    }

    private static void write(File file, String text) throws Exception {
        // The cache directory on external storage may not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A file in the cache directory holding some audio. */
    private String cachedFile(String name) throws Exception {
        File file = new File(new AudioCacheMap(null).getDirectory(), name);
        write(file, "audio");
        return file.getPath();
    }

    /** Writes a cache file in the app's files: rows of {row, cached, status, path, position}. */
    private void writeCache(String name, Object[]... rows) throws Exception {
        JSONArray items = new JSONArray();
        for (Object[] row : rows) {
            // row[0] is a row constant, turned into its uri so the entries key on the same strings
            // as the playlist.
            items.put(new JSONObject().put("fileName", uris[(Integer) row[0]]).put("cached", row[1])
                    .put("status", row[2]).put("path", row[3]).put("position", row[4]));
        }
        // The app's files directory, where savedCache reads from.
        write(context.getFileStreamPath(name), new JSONObject().put("items", items).toString());
    }

    private AudioCacheMap savedCache() throws Exception {
        // Reads what reached disk, not the service's in-memory map.
        return AudioCacheMap.readFrom(context.getFileStreamPath("audio_cache.dat"));
    }

    /**
     * Settles until done holds. Host.settle stops at a quiet main looper, which a download or a
     * cache file load on a worker thread may still be short of.
     */
    private static void settleUntil(BooleanSupplier done) {
        // A first settle with the default 400 ms quiet time, then 50 ms rounds until done holds;
        // after 20 s it returns anyway and the test's own asserts fail.
        Host.settle();
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Host.settle(50);
        }
    }

    /** The cache's and the playlists' worker services have all finished and stopped. */
    private static boolean idle() {
        for (Class<?> worker : new Class<?>[] {FileDownloader.class, AudioCacheLoader.class,
                AudioCacheSaver.class, AudioCacheUpdater.class, Audio609003_PlaylistManager.class,
                Audio609005_PlaylistManager.class}) {
            // asSubclass is needed because Host.running only takes Service classes; a null result
            // means Host has destroyed or never built that service.
            if (Host.running(worker.asSubclass(Service.class)) != null) {
                return false;
            }
        }
        return true;
    }

    private void launch() {
        controller = Host.launch(screen);
        ListView list = controller.get().findViewById(R.id.recycler);
        // Waits for the playlist to fill the list and for the workers started on binding, such as
        // the cache loader, to stop.
        settleUntil(() -> list.getCount() > 0 && idle());
        // All six playlist rows must be shown.
        assertEquals(uris.length, list.getCount());
        cache = Host.running(AudioCacheService.class);
    }

    /** The screen comes back to the front: it binds the cache again and syncs. */
    private void reopen() {
        // The settle lets the unbind reach Host before the screen binds again on resume.
        controller.pause().stop();
        Host.settle();
        controller.restart().resume();
        settleUntil(CacheTest::idle);
    }

    private boolean choose(int group, int row) {
        // The screen reads the job from the group id and the playlist row from the item id.
        MenuItem item = new RoboMenu().add(group, row, 0, "item");
        return controller.get().onContextItemSelected(item);
    }

    private void select(int group, int row) {
        // false would mean the screen did not handle that group.
        assertTrue(choose(group, row));
        settleUntil(CacheTest::idle);
    }

    private int count(String action, int row) {
        int count = 0;
        for (Intent event : events) {
            String uri = event.getStringExtra("com.example.player.extra.FROM_URI");
            // A suffix match, so "DOWNLOADED" and "DOWNLOADING" are counted apart.
            if (event.getAction().endsWith(action) && uris[row].equals(uri)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void downloadCachesTheTrackAndSavesTheCache() throws Exception {
        launch();
        select(12, A);

        CacheItem item = cache.getItem(uris[A]);
        assertTrue(item.cached);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(AUDIO.length, new File(item.path).length());
        // Events without the extra keep the previous value, so this ends at the last reported byte
        // count, 20000 here.
        long progress = 0;
        for (Intent event : events) {
            progress = event.getLongExtra("com.example.player.extra.PROGRESS_BYTES", progress);
        }
        assertEquals(AUDIO.length, progress);
        assertEquals(R.id.audio_download_notification,
                shadowOf(cache).getLastForegroundNotificationId());
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertTrue(savedCache().isCached(uris[A]));

        // A second request for a cached track: one ALREADY_IN_CACHE and still one DOWNLOADING show
        // that no new download began, and the service left the foreground again.
        select(12, A);
        assertEquals(1, count("ALREADY_IN_CACHE", A));
        assertEquals(1, count("DOWNLOADING", A));
        assertTrue(shadowOf(cache).isForegroundStopped());

        select(12, LIVE);
        assertFalse(cache.contains(uris[LIVE]));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceDownloaded() {
        launch();
        select(11, A);

        assertTrue(cache.isCached(uris[A]));
        AudioService audio = Host.running(AudioService.class);
        assertEquals(AudioService.State.Playing, audio.getState());
        assertEquals(uris[A], audio.getCurrentItem().uri);
    }

    @Test
    public void downloadAndPlayLoadsThePlaylistIntoAFreshService() {
        launch();
        AudioService first = Host.running(AudioService.class);
        // a download that takes a while, so that the screen and its player are gone by its end
        assertTrue(choose(11, LATER));
        controller.pause().stop().destroy();
        context.stopService(new Intent(context, AudioService.class));
        // Waits for Host to hold an AudioService other than the stopped one, built when the
        // finished download asked for playback.
        settleUntil(() -> Host.running(AudioService.class) != first && idle());

        AudioService audio = Host.running(AudioService.class);
        assertNotSame(first, audio);
        assertEquals("cache-list", audio.getPlaylist().id);
        assertEquals(AudioService.State.Playing, audio.getState());
        assertEquals(uris[LATER], audio.getCurrentItem().uri);
    }

    @Test
    public void cancelStopsTheDownloadAndDropsThePartialFile() {
        launch();
        assertTrue(choose(12, SLOW));
        // The cancel must reach a download that is under way, so this waits for DOWNLOADING and a
        // running FileDownloader.
        settleUntil(() -> cache.getItem(uris[SLOW]).status == CacheItem.Status.DOWNLOADING);
        assertNotNull(Host.running(FileDownloader.class));

        select(13, SLOW);
        CacheItem item = cache.getItem(uris[SLOW]);
        assertEquals(CacheItem.Status.CANCELLED, item.status);
        assertFalse(item.cached);
        // Neither the partial ".part" file nor the final file may stay behind.
        assertFalse(new File(item.path + ".part").exists());
        assertFalse(new File(item.path).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        launch();
        select(12, A);
        String path = cache.getCachePath(uris[A]);
        assertTrue(new File(path).exists());

        assertTrue(choose(19, A));
        // Waits for the broadcast itself, and then exactly one must have been sent.
        settleUntil(() -> count("DELETED", A) > 0);
        assertFalse(cache.isCached(uris[A]));
        assertFalse(new File(path).exists());
        assertEquals(1, count("DELETED", A));
    }

    @Test
    public void restartResetsTheStoredPositionAndSeeksThePlayingTrack() throws Exception {
        // Stored positions of 5000 and 7000 ms; group 14 starts A playing, and three seconds of
        // main looper time take it to at least 3000 ms.
        writeCache("audio_cache.dat", new Object[] {A, false, "STOPPED", "", 5000},
                new Object[] {PAGE, false, "STOPPED", "", 7000});
        launch();
        select(14, A);
        AudioService audio = Host.running(AudioService.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(audio.getCurrentPosition() >= 3000);

        // Restarting a row that is not playing resets only its stored position and leaves the
        // player where it was.
        select(18, PAGE);
        assertEquals(0, cache.getItem(uris[PAGE]).position);
        assertTrue(audio.getCurrentPosition() >= 3000);

        // Restarting the playing row also seeks the player back to 0.
        select(18, A);
        assertEquals(0, cache.getItem(uris[A]).position);
        assertEquals(0, audio.getCurrentPosition());
    }

    @Test
    public void bindingMergesTheScreensOldCacheFileOnce() throws Exception {
        // A is in the main file and SLOW only in this screen's old file; both must be cached after
        // the launch merges them and the old file is removed.
        writeCache("audio_cache.dat", new Object[] {A, true, "DOWNLOADED", cachedFile("a"), 0});
        writeCache(oldCacheFile(), new Object[] {SLOW, true, "DOWNLOADED", cachedFile("s"), 0});
        launch();
        File old = context.getFileStreamPath(oldCacheFile());
        settleUntil(() -> !old.exists());

        assertTrue(cache.isCached(uris[A]));
        assertTrue(cache.isCached(uris[SLOW]));
        assertFalse(old.exists());

        // An old file written after the merge is neither merged on reopen nor removed, so the
        // merge happens only once.
        writeCache(oldCacheFile(), new Object[] {GONE, true, "DOWNLOADED", cachedFile("g"), 0});
        reopen();
        assertFalse(cache.contains(uris[GONE]));
        assertTrue(old.exists());
    }

    @Test
    public void cacheSyncCorrectsMissingFilesAndMarksThePlayingTrack() throws Exception {
        // A: cached, file present; PAGE: cached, but its path names no file; GONE: not cached,
        // though its file exists; SLOW: marked PLAYING with no file.
        writeCache("audio_cache.dat", new Object[] {A, true, "STOPPED", cachedFile("a.mp3"), 0},
                new Object[] {PAGE, true, "DOWNLOADED", cachedFile("page.mp3") + ".gone", 0},
                new Object[] {GONE, false, "DOWNLOADED", cachedFile("gone.mp3"), 0},
                new Object[] {SLOW, false, "PLAYING", "", 0});
        launch();
        // A is made the playing track before the reopen's sync, which should then mark A
        // STREAMING, uncache PAGE, cache GONE and stop SLOW.
        select(14, A);
        reopen();

        assertEquals(CacheItem.Status.STREAMING, cache.getItem(uris[A]).status);
        assertTrue(cache.isCached(uris[A]));
        assertFalse(cache.isCached(uris[PAGE]));
        assertTrue(cache.isCached(uris[GONE]));
        assertEquals(CacheItem.Status.STOPPED, cache.getItem(uris[SLOW]).status);
    }

    @Test
    public void downloadFinishingAfterTheCacheFileSwitchedIsRecordedInItsFile() throws Exception {
        launch();
        assertTrue(choose(12, A));
        // The switch comes while A is still downloading; the finished download must land in
        // audio_cache.dat, the file it began under, and not in the map now loaded.
        cache.switchFile("other_cache.dat");
        settleUntil(CacheTest::idle);

        AudioCacheMap saved = savedCache();
        assertTrue(saved.isCached(uris[A]));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(uris[A]));
        assertTrue(new File(saved.getCachePath(uris[A])).exists());
        assertFalse(cache.isCached(uris[A]));
        assertEquals(1, count("DOWNLOADED", A));
    }

    @Test
    public void aStatusChangedWhileTheCacheIsSavedIsSavedNextTime() throws Exception {
        // the change comes while the save is running, just before its acknowledgement
        IntentFilter saved = new IntentFilter("com.example.player.AudioCacheSaver.broadcast.SAVED");
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        // Changes A's status 5 ms into the handling of the save's acknowledgement, after the save
        // has already read the map.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                Host.running(AudioCacheService.class).setStatus(uris[A], CacheItem.Status.STOPPED);
            }
        }, saved);
        launch();
        select(12, A);
        // The first save holds DOWNLOADED; the change made during it is not yet on disk.
        assertEquals(CacheItem.Status.DOWNLOADED, savedCache().getStatus(uris[A]));

        // With ONLY_IF_CHANGED set, the change made during the last save must still count as
        // unsaved and be written.
        context.startService(new Intent("com.example.player.AudioCache.action.SAVE_CACHE", null,
                context, AudioCacheService.class)
                .putExtra("com.example.player.extra.ONLY_IF_CHANGED", true));
        settleUntil(CacheTest::idle);
        assertEquals(CacheItem.Status.STOPPED, savedCache().getStatus(uris[A]));
    }

    @Test
    public void itemsGatheredBeforeTheFirstFileAreMergedIntoIt() throws Exception {
        writeCache("audio_cache.dat", new Object[] {PAGE, true, "DOWNLOADED", cachedFile("p"), 0});
        // The cache service is started with no screen and no cache file loaded yet.
        context.startService(new Intent("com.example.player.AudioCache.action.START", null,
                context, AudioCacheService.class));
        Host.settle();
        cache = Host.running(AudioCacheService.class);
        // A position set before any file is loaded must survive the later load alongside PAGE,
        // which the file holds.
        cache.setPlaybackPosition(uris[A], 5000);

        cache.switchFile("audio_cache.dat");
        settleUntil(CacheTest::idle);
        assertEquals(5000, cache.getItem(uris[A]).position);
        assertTrue(cache.isCached(uris[PAGE]));
    }

    @Test
    public void htmlPageOrHttpErrorEndsInErrorWithoutAFile() {
        launch();
        // PAGE answers with an HTML page and GONE with a path the server does not serve.
        select(12, PAGE);
        select(12, GONE);

        for (int row : new int[] {PAGE, GONE}) {
            CacheItem item = cache.getItem(uris[row]);
            assertEquals(CacheItem.Status.ERROR, item.status);
            assertFalse(item.cached);
            assertFalse(new File(item.path).exists());
        }
        int errors = 0;
        for (Intent event : events) {
            String file = event.getStringExtra("com.example.player.extra.FILE");
            // Only errors whose FILE extra ends in ".mp3" count, one per failed row.
            if (event.getAction().endsWith("ERROR") && file != null && file.endsWith(".mp3")) {
                errors++;
            }
        }
        assertEquals(2, errors);
    }

    @Test
    public void missingCacheFilesReportAnErrorAndAreNotAskedForAgain() {
        launch();

        // Neither cache file exists: a single ERROR is sent, and the old file's name is remembered
        // in the preferences so it is not looked for again.
        assertEquals(1, events.size());
        assertEquals("com.example.player.AudioCache.broadcast.ERROR", events.get(0).getAction());
        assertTrue(context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_" + oldCacheFile(), false));
    }

    @Test
    public void unreadableCacheFilesReportAnErrorAndAreReplacedOnSave() throws Exception {
        // Both cache files exist but cannot be parsed; one ERROR is sent, the old file is not
        // marked as missing, and the next save writes a readable cache over the main file.
        write(context.getFileStreamPath("audio_cache.dat"), "not a cache");
        write(context.getFileStreamPath(oldCacheFile()), "not a cache");
        launch();

        assertEquals(1, events.size());
        assertEquals("com.example.player.AudioCache.broadcast.ERROR", events.get(0).getAction());
        assertFalse(context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_" + oldCacheFile(), false));
        select(12, A);
        assertTrue(savedCache().isCached(uris[A]));
    }
}
