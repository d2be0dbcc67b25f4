/*
 * Runs each track-info check on both screens. setUp saves and launches six rows: an asset, a
 * remote file and a live stream on one LocalServer, an asset that is not in the assets with a long
 * description, a stream on a second server, and a stream whose server was closed in the
 * constructor. Each test serves a status page or registers shadow metadata, picks the row's
 * group-6 context item through contextItem, and reads the dialog that follows through
 * awaitInfoDialog and shown, where a hidden field reads as null. launch, contextItem and await are
 * static and package-visible; ShareTest calls them too.
 */
package com.dorreto.shvets;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Track info (context menu group 6) on both screens: DESIGN.md §2. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = {Host.class, ManagedDialogs.class})
public class TrackInfoTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio609003.class}, {Audio609005.class}});
    }

    /** A Shoutcast 7.html: listeners, status, peak, max, unique listeners, bitrate, song title. */
    private static final String STATUS =
            "<html><body>12,1,30,100,8,128,Song, with a comma</body></html>";

    // The backslash and n are literal here, so they become JSON escapes and the parsed description
    // has 80 real newlines. The text is long enough for the rotation test to scroll to 300.
    private static final String LONG_TEXT = "A line.\\n".repeat(80);

    private final Class<? extends Activity> screen;
    private final LocalServer server = new LocalServer();
    // The second server backs row 4. It serves no status page until late in
    // statusPageFailuresShowInfoWithoutDetails.
    private final LocalServer other = new LocalServer();
    // Points at the port of a server that was already closed, so row 5's lookup cannot connect.
    private final String closedUrl;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public TrackInfoTest(Class<? extends Activity> screen) throws Exception {
        this.screen = screen;
        LocalServer closed = new LocalServer();
        // The url is taken before close, so the address is known but nothing listens on it.
        closedUrl = closed.url("/live");
        closed.close();
    }

    @Before
    public void setUp() throws Exception {
        // The app reads an asset through a descriptor into its package; the offset names the asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "package@" + offset);
        // A current index of -1 leaves no item current.
        controller = launch(screen, -1,
                item("silence.wav", "Silence", "Quiet.", "audio"),
                item(server.url("/song.mp3"), "Remote song", "From afar.", "audio"),
                item(server.url("/live"), "Live radio", "On air.", "stream"),
                item("missing.wav", "Missing", LONG_TEXT, "audio"),
                item(other.url("/live"), "Other radio", "", "stream"),
                item(closedUrl, "Closed radio", "", "stream"));
        activity = controller.get();
    }

    @After
    public void tearDown() {
        server.close();
        other.close();
    }

    @Test
    public void assetTagsShowInInfoDialog() throws Exception {
        // The asset under the playlist folder, as the app opens it.
        String source;
        // Opens the same path the app opens, under the folder named after the screen, only to
        // learn its start offset.
        try (AssetFileDescriptor fd =
                activity.getAssets().openFd(screen.getSimpleName() + "/silence.wav")) {
            source = "package@" + fd.getStartOffset();
        }
        ShadowMediaMetadataRetriever.addMetadata(source,
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag artist");
        ShadowMediaMetadataRetriever.addMetadata(source,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag album");
        ShadowMediaMetadataRetriever.addMetadata(source,
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

        // Row 0 is the asset; group 6 is its track-info item.
        contextItem(activity, 0, 6);
        Dialog progress = ShadowDialog.getLatestDialog();
        // A progress dialog shows while the lookup runs in the background.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());

        Dialog info = awaitInfoDialog();
        // The info dialog replaces the progress dialog, which is closed by then.
        assertFalse(progress.isShowing());
        assertEquals("Silence", shown(info, R.id.title_text));
        assertEquals("Tag artist", shown(info, R.id.artist_text));
        assertEquals("Tag album", shown(info, R.id.album_text));
        assertEquals("2001", shown(info, R.id.year_text));
        // The shoutcast field is hidden for an item that is not a stream.
        assertNull(shown(info, R.id.shoutcast_text));
        assertEquals("Quiet.", shown(info, R.id.description_text));
    }

    @Test
    public void remoteFileTagsAreReadFromUrl() {
        // A remote file's tags are keyed by its url, with no descriptor transform involved.
        ShadowMediaMetadataRetriever.addMetadata(server.url("/song.mp3"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Far artist");

        contextItem(activity, 1, 6);
        Dialog info = awaitInfoDialog();
        assertEquals("Remote song", shown(info, R.id.title_text));
        assertEquals("Far artist", shown(info, R.id.artist_text));
        // Only the artist is registered, so album and year stay hidden.
        assertNull(shown(info, R.id.album_text));
        assertNull(shown(info, R.id.year_text));
        assertEquals("From afar.", shown(info, R.id.description_text));
    }

    @Test
    public void liveStreamShowsStatusPage() {
        // The status page is served at /7.html on the same server as the stream's /live.
        server.serve("/7.html", 200, "text/html", STATUS.getBytes(UTF_8));

        contextItem(activity, 2, 6);
        Dialog info = awaitInfoDialog();
        // The title field joins the playlist title and the song from the status page with two
        // platform line separators; the song title keeps its comma.
        String nl = System.getProperty("line.separator");
        assertEquals("Live radio" + nl + nl + "Song, with a comma", shown(info, R.id.title_text));
        String details = shown(info, R.id.shoutcast_text);
        assertTrue(details, details.contains("Stream is online")
                && details.contains("Listeners: 12 (8 unique)")
                && details.contains("Bitrate: 128 kbps"));
        assertNull(shown(info, R.id.artist_text));
        assertEquals("On air.", shown(info, R.id.description_text));
    }

    @Test
    public void statusPageFailuresShowInfoWithoutDetails() {
        // A malformed page gives no details, and its stream is not asked again.
        server.serve("/7.html", 200, "text/html", "<html><body>down</body></html>".getBytes(UTF_8));
        // A malformed page gives no details.
        assertNull(streamDetails(2));
        server.serve("/7.html", 200, "text/html", STATUS.getBytes(UTF_8));
        // The valid page is now served, yet the details stay null because this stream's earlier
        // failure is remembered.
        assertNull(streamDetails(2));
        // An unreachable server gives no details either.
        assertNull(streamDetails(5));
        // An HTTP error is not remembered: the stream is asked again.
        assertNull(streamDetails(4));
        other.serve("/7.html", 200, "text/html", STATUS.getBytes(UTF_8));
        // After an HTTP error the second server is asked again, and once it serves the page the
        // details appear.
        assertTrue(streamDetails(4).contains("Bitrate: 128 kbps"));
    }

    @Test
    public void infoDialogKeepsItsScrollAfterRotation() {
        // Row 3 has the long description, which makes the scroll view scrollable.
        contextItem(activity, 3, 6);
        ScrollView scroll = (ScrollView) awaitInfoDialog().findViewById(R.id.scrollview);
        scroll.scrollTo(0, 300);
        assertEquals(300, scroll.getScrollY());

        // recreate rebuilds the activity as a rotation would, and the info dialog comes back on
        // the new activity.
        activity = controller.recreate().get();
        Dialog info = awaitInfoDialog();
        // Settling lets the restored scroll position be applied before it is read.
        Host.settle();
        assertEquals("Missing", shown(info, R.id.title_text));
        assertEquals(300, ((ScrollView) info.findViewById(R.id.scrollview)).getScrollY());
    }

    @Test
    public void rotatingWhileAnAssetsInfoLoadsShowsItsInfoAfterwards() {
        List<Runnable> queued = new ArrayList<>();
        // Async tasks are queued instead of run, so the lookup is still pending when the activity
        // is recreated.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        contextItem(activity, 0, 6);

        activity = controller.recreate().get();
        // Tasks run one at a time in order, with a settle after each, so results posted by each
        // task reach the new activity.
        while (!queued.isEmpty()) {
            queued.remove(0).run();
            Host.settle();
        }
        Dialog info = awaitInfoDialog();
        assertEquals("Silence", shown(info, R.id.title_text));
        assertEquals("Quiet.", shown(info, R.id.description_text));
    }

    @Test
    public void assetThatCannotBeOpenedShowsTitleAndDescription() {
        contextItem(activity, 3, 6);
        Dialog info = awaitInfoDialog();
        assertEquals("Missing", shown(info, R.id.title_text));
        assertNull(shown(info, R.id.artist_text));
        assertNull(shown(info, R.id.album_text));
        assertNull(shown(info, R.id.year_text));
        assertNull(shown(info, R.id.shoutcast_text));
        assertEquals(LONG_TEXT.replace("\\n", "\n"), shown(info, R.id.description_text));
    }

    @Test
    public void noItemClosesProgressWithToast() {
        // Dialog id 3 is opened directly with no row chosen first.
        activity.showDialog(3);
        Dialog progress = ShadowDialog.getLatestDialog();
        Host.settle();
        // Without an item the progress dialog closes itself and a toast explains why.
        assertFalse(progress.isShowing());
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingProgressCancelsLookup() {
        server.serve("/7.html", 200, "text/html", STATUS.getBytes(UTF_8));
        List<Runnable> queued = new ArrayList<>();
        // The lookup is held in the queue so that the cancel happens before it runs.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);

        contextItem(activity, 2, 6);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        Host.settle();
        // The held lookup runs only after the cancel.
        queued.forEach(Runnable::run);
        Host.settle();
        // The lookup ran no further: no info dialog came after the closed progress dialog.
        assertTrue(ShadowDialog.getLatestDialog() == progress);
        assertFalse(progress.isShowing());
    }

    private String streamDetails(int position) {
        contextItem(activity, position, 6);
        Dialog info = awaitInfoDialog();
        String details = shown(info, R.id.shoutcast_text);
        // Dismissing lets the next call's awaitInfoDialog wait for a new dialog instead of
        // accepting this one, which would still be showing.
        info.dismiss();
        return details;
    }

    private static String shown(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A field that is invisible or gone reads as null, so assertNull means "not shown".
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static Dialog awaitInfoDialog() {
        // Progress dialogs are skipped, and a latest dialog that is no longer showing does not
        // count.
        await(() -> ShadowDialog.getLatestDialog() != null
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Builds the row's context menu through the screen's adapter and selects its group's item. */
    static boolean contextItem(Activity activity, int position, int group) {
        ListView list = (ListView) activity.findViewById(R.id.recycler);
        // A fresh row view is built from the adapter, so this works for rows that are not laid
        // out.
        View row = list.getAdapter().getView(position, null, list);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The row's own context-menu handling fills the framework's ContextMenuBuilder.
        row.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // The first item of the group is selected.
            if (item.getGroupId() == group) {
                return activity.onContextItemSelected(item);
            }
        }
        // fail throws, so the return below only satisfies the compiler.
        fail("no context menu item of group " + group);
        return false;
    }

    static String item(String uri, String title, String description, String type) {
        // Values are inserted without escaping, so callers pass text that is already valid inside
        // a JSON string, as LONG_TEXT is.
        return "{\"uri\":\"" + uri + "\",\"title\":\"" + title + "\",\"description\":\""
                + description + "\",\"type\":\"" + type + "\"}";
    }

    /**
     * Saves a playlist of the given items for the screen to load, then launches the screen and
     * waits until its list shows them (the built-in playlist has another number of tracks).
     */
    static <T extends Activity> ActivityController<T> launch(Class<T> screen, int currentIndex,
            String... items) throws Exception {
        String name = screen.getSimpleName();
        // For Audio609003 with index 1 this gives
        // {"id":"Audio609003/test","folder":"Audio609003","currentIndex":1,"items":[...]}.
        String json = "{\"id\":\"" + name + "/test\",\"folder\":\"" + name + "\",\"currentIndex\":"
                + currentIndex + ",\"items\":[" + String.join(",", items) + "]}";
        // Written before launch so the screen loads this file instead of expanding its built-in
        // playlist.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(),
                name + "_playlist.json").toPath(), json.getBytes(UTF_8));
        ActivityController<T> controller = Host.launch(screen);
        ListView list = (ListView) controller.get().findViewById(R.id.recycler);
        // Compares the adapter's count with the number of items, not the laid-out rows, so lists
        // taller than the screen also pass.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == items.length);
        return controller;
    }

    /** Settles the app until the condition holds; background lookups take real time. */
    static void await(BooleanSupplier condition) {
        // Unlike ScreensTest.await, this one fails on timeout and does not settle again once the
        // condition holds.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            Host.settle(20);
        }
    }
}
