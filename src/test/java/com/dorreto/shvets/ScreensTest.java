/*
 * Runs each check once per screen class (Audio609003, then Audio609005) under Robolectric, with
 * the Host shadow and a fixed screen size. Each test starts the screen through launch(), which
 * settles the app until the list has laid out all five expected rows. The test then inspects the
 * action bar, the options menu and its submenus, the rows, the playback controls, the playlist
 * broadcasts or the saved playlist file. The controller field keeps the launched activity so that
 * tearDown can take it through pause, stop and destroy after every test.
 */
package com.dorreto.shvets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Both screens as they open: action bar and options menu, the track list, the controls. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = Host.class, qualifiers = "w411dp-h731dp")
public class ScreensTest {

    /**
     * The "{0}" name puts the screen class into each test's name, so a failure shows which screen
     * broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio609003.class}, {Audio609005.class}});
    }

    /**
     * The expected rows in list order. launch waits for this many rows, and tests index into it:
     * row 1 is "Sample track" and row 3 is "Track A".
     */
    private static final List<String> TITLES =
            Arrays.asList("Silence", "Sample track", "Live radio", "Track A", "Track B");

    private final Class<? extends Activity> screen;
    /**
     * Set by launch and left null if a test fails before launching, which is why tearDown checks
     * it.
     */
    private ActivityController<? extends Activity> controller;

    public ScreensTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @After
    public void tearDown() {
        // In the playlist test the first instance is already destroyed and a second one launched,
        // so this tears down whichever controller launch set last.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Launches the screen and settles until its list shows every track (the worker may lag). */
    private Activity launch() {
        controller = Host.launch(screen);
        // Counts laid-out child rows, not the adapter's count, so it also waits for the list to
        // lay out its rows.
        await(() -> rowTitles(controller.get()).size() == TITLES.size());
        return controller.get();
    }

    private static void await(BooleanSupplier condition) {
        // The deadline is in wall-clock time. On timeout the loop just ends without failing, and
        // the caller's assertions then show what was missing.
        long deadline = System.currentTimeMillis() + 20000;
        while (! condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Host.settle(50);
        }
        // One more settle after the condition holds lets work posted alongside the last change
        // finish before the assertions run.
        Host.settle();
    }

    private static List<Integer> ids(Menu menu) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            ids.add(menu.getItem(i).getItemId());
        }
        return ids;
    }

    private static List<String> rowTitles(Activity activity) {
        ListView list = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // getChildCount covers only rows that have views, so titles are read from what the list
        // has laid out, not from the adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void screenOpensWithTitleMenuListAndControls() {
        Activity activity = launch();
        // Each screen has its own title string, chosen here by the parameter class.
        String title = activity.getString(screen == Audio609003.class
                ? R.string.Audio609003_activity_title : R.string.Audio609005_activity_title);
        assertEquals(title, activity.getActionBar().getTitle());

        Menu menu = shadowOf(activity).getOptionsMenu();
        // Top-level items in their inflated order; the submenus are checked separately below.
        assertEquals(Arrays.asList(R.id.share, R.id.refresh, R.id.goto_current_track,
                R.id.shuffle_mode, R.id.repeat_mode, R.id.stop), ids(menu));
        assertEquals(Arrays.asList(R.id.shuffle_mode_on, R.id.shuffle_mode_off),
                ids(menu.findItem(R.id.shuffle_mode).getSubMenu()));
        assertEquals(Arrays.asList(R.id.repeat_mode_all, R.id.repeat_mode_single, R.id.repeat_mode_off),
                ids(menu.findItem(R.id.repeat_mode).getSubMenu()));
        // Shuffle and repeat both start in their off state.
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());

        assertEquals(TITLES, rowTitles(activity));

        for (int id : new int[] {R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle,
                R.id.indicator_repeat, R.id.seekbar}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        // Nothing is playing, so play is shown and pause is hidden.
        assertFalse(activity.findViewById(R.id.pause).isShown());
        // With no track chosen, both times read 0:00 and the title shows the no_track string.
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals("0:00", text(activity, R.id.time_total));
        assertEquals(activity.getString(R.string.no_track), text(activity, R.id.track_title));
    }

    @Test
    public void firstStartExpandsAndSavesThePlaylistSecondStartLoadsTheSavedCopy() throws Exception {
        final List<String> heard = new ArrayList<>();
        // The actions are built from the screen's simple name, e.g.
        // "com.example.player.Audio609003.PlaylistManager.broadcast.PLAYLIST_SAVED". The receiver
        // strips the prefix, so heard holds only "PLAYLIST_SAVED".
        String prefix = "com.example.player." + screen.getSimpleName() + ".PlaylistManager.broadcast.";
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction().substring(prefix.length()));
            }
        };
        Context app = RuntimeEnvironment.getApplication();
        // Registered before launch so that the first start's broadcasts are caught.
        // LocalBroadcastManager delivers them within the app process.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        try {
            launch();
            // On a first start no saved file exists: loading fails, the built-in playlist is
            // expanded, and the result is saved, in that order.
            await(() -> heard.size() >= 3);
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
            // For example Audio609005_playlist.json in the app's files directory;
            // TrackInfoTest.launch writes the same file to feed the screen a playlist.
            File saved = new File(app.getFilesDir(), screen.getSimpleName() + "_playlist.json");
            String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
            for (String title : TITLES) {
                assertTrue(title, json.contains("\"" + title + "\""));
            }

            // The second start shows the saved copy (written again on leaving), with a title changed.
            controller.pause().stop().destroy();
            // Settling after destroy lets the save made on leaving reach the file before it is
            // read back.
            Host.settle();
            json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
            // Renaming row 1 in the file proves that the second start shows the saved copy and not
            // the built-in playlist.
            Files.write(saved.toPath(), json.replace("\"Sample track\"", "\"Saved track\"")
                    .getBytes(StandardCharsets.UTF_8));
            // Cleared so that only the second start's broadcasts are compared: a load and a save,
            // with no expansion.
            heard.clear();
            Activity second = launch();
            await(() -> heard.size() >= 2);
            assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
            assertEquals("Saved track", rowTitles(second).get(1));
        } finally {
            // Unregistered in finally so that a failed assertion does not leave the receiver on
            // the app-wide manager for later tests.
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
    }

    @Test
    public void tapOnRowPlaysItAndMarksItsRow() {
        // Every data source reports 5000 ms of duration and no preparation delay, so the tapped
        // track can be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        Activity activity = launch();
        ListView list = activity.findViewById(R.id.recycler);
        assertFalse(list.getChildAt(3).isActivated());
        list.getChildAt(3).performClick();
        Host.settle();
        // Reading the running AudioService's playlist index shows that the tap reached the
        // service, not only the list.
        assertEquals(3, Host.running(AudioService.class).getPlaylist().getCurrentIndex());
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.row_title);
            // Exactly row 3 is activated and bold, and every other row is neither.
            assertEquals(i == 3, list.getChildAt(i).isActivated());
            // A null typeface counts as not bold.
            assertEquals(i == 3, title.getTypeface() != null
                    && title.getTypeface().getStyle() == Typeface.BOLD);
        }
    }

    @Test
    public void longPressOnRowOpensItsContextMenu() {
        Activity activity = launch();
        ListView list = activity.findViewById(R.id.recycler);
        // performLongClick returns true only if a handler took the long press.
        assertTrue(list.getChildAt(1).performLongClick());
        // The row's context menu is shown as an AlertDialog whose list adapter holds the
        // MenuItems.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Sample track", shadowOf(dialog).getTitle());
        ListAdapter adapter = dialog.getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            MenuItem item = (MenuItem) adapter.getItem(i);
            // Every entry has item id 1, so entries are told apart by their order and title.
            assertEquals(1, item.getItemId());
            titles.add(item.getTitle().toString());
        }
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share"), titles);
    }
}
