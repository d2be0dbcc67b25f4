package com.dorreto.shvets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Playback on both screens: the rows, the controls, the menus and the service behind them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = Host.class, qualifiers = "w480dp-h1200dp") // tall enough to lay out every row
public class PlaybackTest {

    // The screens' playlist after expanding: 0 asset, 1 remote file, 2 live stream, 3 and 4 assets.
    private static final String REMOTE = "http://example.com/audio/sample.mp3";
    /**
     * setUp gives STREAM no media info, so playing it fails unless a test adds some.
     */
    private static final String STREAM = "http://example.com/stream/live";
    /**
     * Playlist items 0, 3 and 4.
     */
    private static final String[] ASSETS = {"silence.wav", "track_a.wav", "track_b.wav"};
    /**
     * Track length in ms; the total time shows as "0:05".
     */
    private static final int LENGTH = 5000;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Every test runs once for each screen.
        return Arrays.asList(new Object[][] {{Audio609003.class}, {Audio609005.class}});
    }

    private final Class<? extends Activity> screen;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public PlaybackTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    /** The host's part: media info for the screen's assets and its remote file. */
    @Before
    public void setUp() throws IOException {
        // Each openFd gives a new FileDescriptor, so an asset is known by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String asset : ASSETS) {
            ShadowMediaPlayer.addMediaInfo(asset(asset), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE),
                new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        // Waits until the screen's five rows are there.
        launch(screen);
    }

    @Test
    public void tapRowPlaysItsTrack() {
        tapRow(0);
        AudioService service = service();
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertPlaying(true);
        assertEquals("Silence", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));

        // Advances the looper clock by 2 s, so 2000 ms shows as "0:02" and progress is within 200
        // of it.
        idle(2000);
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2000, seekBar().getProgress(), 200);

        tapRow(1);
        assertEquals(REMOTE, service.getCurrentItem().uri);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Sample track", text(R.id.track_title));
    }

    @Test
    public void pauseBlinksAndResumesThenStopClears() {
        tapRow(3);
        idle(2000);
        click(R.id.pause);
        // Kept to check that play resumes from here rather than from the start.
        int pausedAt = service().getCurrentPosition();
        assertPlaying(false);
        assertEquals(AudioService.State.Paused, service().getState());
        View time = activity.findViewById(R.id.time_current);
        List<Integer> seen = new ArrayList<>();
        // Four samples 500 ms apart while paused; the blinking time must show both states.
        for (int i = 0; i < 4; i++) {
            idle(500);
            seen.add(time.getVisibility());
        }
        assertTrue(seen.contains(View.VISIBLE) && seen.contains(View.INVISIBLE));
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.play);
        assertPlaying(true);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(pausedAt, service().getCurrentPosition(), 200);
        idle(1000);
        // 2 s before the pause plus 1 s after it gives "0:03".
        assertEquals("0:03", text(R.id.time_current));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        Host.settle();
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertPlaying(false);
    }

    @Test
    public void previousAndNextMoveThePlayingTrackOrTheListsOwn() {
        // With nothing playing, next and prev move only the highlighted row; the service stays
        // stopped.
        click(R.id.next);
        click(R.id.next);
        assertEquals(AudioService.State.Stopped, service().getState());
        assertTrue(row(1).isActivated());
        click(R.id.prev);
        assertTrue(row(0).isActivated());
        assertFalse(row(1).isActivated());

        // While a track plays, next and prev change the playing track.
        tapRow(3);
        click(R.id.next);
        assertEquals("track_b.wav", service().getCurrentItem().uri);
        assertEquals("Track B", text(R.id.track_title));
        assertEquals(AudioService.State.Playing, service().getState());
        click(R.id.prev);
        assertEquals("track_a.wav", service().getCurrentItem().uri);
        assertTrue(row(3).isActivated());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tapRow(0);
        SeekBar bar = seekBar();
        // Without a real width, a touch cannot be mapped to a position on the bar.
        bar.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 1000, 100);
        // The middle of the track between the paddings; with no padding, 500 of 1000, which is
        // half of LENGTH, 2500 ms, shown as "0:02".
        float middle = bar.getPaddingLeft() + (1000 - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
        touch(bar, MotionEvent.ACTION_DOWN, middle);
        touch(bar, MotionEvent.ACTION_UP, middle);
        Host.settle();
        assertEquals(LENGTH / 2, service().getCurrentPosition(), 200);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatIndicatorsCycleSaveAndCarryOver() {
        ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        // The off tint, kept to tell an indicator that is on from one that is off.
        Object idleTint = shuffle.getColorFilter();

        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertNotEquals(idleTint, shuffle.getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(idleTint, shuffle.getColorFilter());
        // The third click leaves shuffle on, to be carried over to the next start.
        click(R.id.indicator_shuffle);

        // Repeat cycles through single, all and off; the fourth click turns it back to single.
        String[] toasts = {activity.getString(R.string.repeating_current_song),
                activity.getString(R.string.repeating_all_songs), activity.getString(R.string.repeat_is_off)};
        for (String toast : toasts) {
            click(R.id.indicator_repeat);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        assertEquals(idleTint, repeat.getColorFilter());
        click(R.id.indicator_repeat);
        assertNotEquals(idleTint, repeat.getColorFilter());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());

        // The next start takes the saved modes.
        controller.pause().stop().destroy();
        launch(screen);
        assertNotEquals(idleTint, ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        // Runs onPrepareOptionsMenu so the checks reflect the current modes.
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());

        activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        activity.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
        menu = optionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void atATracksEndTheServiceFollowsTheRepeatMode() {
        AudioService service = service();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        tapRow(3);
        // 500 ms past the end of the 5 s track.
        idle(LENGTH + 500);
        assertEquals(3, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        // With repeat all, the last row wraps to row 0.
        tapRow(4);
        idle(LENGTH + 500);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("Silence", text(R.id.track_title));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
        // With repeat off, row 3 goes on to row 4, and after row 4, the last, playback stops.
        tapRow(3);
        idle(LENGTH + 500);
        assertEquals(4, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());
        idle(LENGTH + 500);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertPlaying(false);
    }

    @Test
    public void atATracksEndTheServiceFollowsTheShuffleOrder() {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        // The list's own order, read with next while nothing plays; shuffled again while natural.
        List<Integer> order;
        int tries = 0;
        // Between tries, two clicks turn shuffle off and on to draw a new order. It gives up after
        // 30 tries; the assert then fails.
        do {
            if (tries > 0) {
                click(R.id.indicator_shuffle);
            }
            click(R.id.indicator_shuffle);
            order = new ArrayList<>();
            for (int i = 0; i < 5; i++) {
                click(R.id.next);
                order.add(service().getPlaylist().getCurrentIndex());
            }
        } while (isNatural(order) && ++tries < 30);
        assertFalse(isNatural(order));

        // Every track needs media info to play through to its end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM),
                new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        int first = order.get(0);
        tapRow(first);
        List<Integer> played = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            played.add(service().getPlaylist().getCurrentIndex());
            // 100 ms past one track's end crosses exactly one end.
            idle(LENGTH + 100);
        }
        assertEquals(order, played);
    }

    @Test
    public void contextMenuPlaysPausesStopsAndRestartsOnlyThePlayingTrack() {
        AudioService service = service();
        // The item id is the row position, and the group picks the action.
        contextItem(14, 3);
        assertEquals("track_a.wav", service.getCurrentItem().uri);
        assertEquals(AudioService.State.Playing, service.getState());
        contextItem(16, 4);
        assertEquals(AudioService.State.Playing, service.getState());
        contextItem(16, 3);
        assertEquals(AudioService.State.Paused, service.getState());
        contextItem(15, 3);
        assertEquals(AudioService.State.Playing, service.getState());
        idle(2000);
        contextItem(18, 3);
        assertEquals(0, service.getCurrentPosition(), 200);
        contextItem(17, 4);
        assertEquals(AudioService.State.Playing, service.getState());
        contextItem(17, 3);
        assertEquals(AudioService.State.Stopped, service.getState());
        contextItem(15, 4);
        assertEquals("track_b.wav", service.getCurrentItem().uri);
    }

    @Test
    public void aTrackThatFailsShowsTheErrorAndIsCountedPerRequest() {
        // Preparing REMOTE now throws, so tapping it fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("no route"));
        tapRow(1);
        AudioService service = service();
        assertTrue(text(R.id.track_title), text(R.id.track_title).contains("no route"));
        assertEquals(AudioService.State.Stopped, service.getState());
        assertPlaying(false);
        assertEquals(1, service.errorCount);
        tapRow(1);
        assertEquals(1, service.errorCount);
    }

    @Test
    public void atATracksEndAFailingTrackIsSkippedUntilEveryTrackHasFailed() throws IOException {
        tapRow(0);
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("no route"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM),
                new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        idle(LENGTH + 500);
        // Row 1 fails and is skipped; row 2 plays.
        assertEquals(2, service().getPlaylist().getCurrentIndex());
        assertEquals(AudioService.State.Playing, service().getState());

        // With every track failing, repeating all tracks ends after one round.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        // With REMOTE already failing, now all five tracks fail.
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("gone"));
        for (String asset : ASSETS) {
            ShadowMediaPlayer.addException(asset(asset), new IOException("gone"));
        }
        idle(LENGTH);
        assertEquals(AudioService.State.Stopped, service().getState());
        // One error for each of the five tracks in the round.
        assertEquals(5, service().errorCount);
        assertTrue(text(R.id.track_title), text(R.id.track_title).contains("gone"));
        assertPlaying(false);
    }

    @Test
    public void comingBackShowsThePlayingTrackAndTheOtherScreenStaysIdle() {
        tapRow(3);
        idle(1000);
        // The screen goes away while the service keeps playing.
        controller.pause().stop();
        idle(1000);
        controller.restart().resume();
        Host.settle();
        assertPlaying(true);
        assertEquals("Track A", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        assertEquals("0:02", text(R.id.time_current));

        controller.pause().stop();
        // The other screen must not show the first screen's playing track.
        Class<? extends Activity> other = screen == Audio609003.class ? Audio609005.class : Audio609003.class;
        launch(other);
        idle(1000);
        assertPlaying(false);
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_total));
        assertEquals(AudioService.State.Playing, service().getState());
    }

    // Helpers

    /** Launches a screen and waits until its playlist is expanded into its five tracks. */
    private void launch(Class<? extends Activity> activityClass) {
        controller = Host.launch(activityClass);
        activity = controller.get();
        ListView list = (ListView) activity.findViewById(R.id.recycler);
        // Expansion runs on a worker thread, so settle in short quiet steps for up to 20 s of real
        // time.
        long deadline = System.currentTimeMillis() + 20000;
        while (list.getCount() < 5 && System.currentTimeMillis() < deadline) {
            Host.settle(100);
        }
        assertEquals(5, list.getCount());
    }

    /** An asset's data source: the service opens it under the playlist folder, the screen's name. */
    private DataSource asset(String name) throws IOException {
        // The assets sit under a folder named after the screen's class.
        try (AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets()
                .openFd(screen.getSimpleName() + "/" + name)) {
            // Through the transform in setUp, this becomes "asset@" plus the offset, the same key
            // the service's player gets.
            return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
    }

    private AudioService service() {
        return Host.running(AudioService.class);
    }

    private static boolean isNatural(List<Integer> order) {
        for (int i = 1; i < order.size(); i++) {
            // Natural means each index follows the one before, modulo the size; for example, [2,
            // 3, 4, 0, 1].
            if (order.get(i) != (order.get(i - 1) + 1) % order.size()) {
                return false;
            }
        }
        return true;
    }

    private View row(int position) {
        ListView list = (ListView) activity.findViewById(R.id.recycler);
        // getChildAt counts only the visible children; the tall screen keeps all five rows laid
        // out.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private void tapRow(int position) {
        row(position).performClick();
        Host.settle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Host.settle();
    }

    private void contextItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        Host.settle();
    }

    private Menu optionsMenu() {
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private void idle(long millis) {
        // Runs the looper tasks due in that time, then lets the services settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private SeekBar seekBar() {
        return (SeekBar) activity.findViewById(R.id.seekbar);
    }

    private void assertPlaying(boolean playing) {
        // Play and pause swap: exactly one of them is shown.
        assertEquals(playing ? View.GONE : View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(playing ? View.VISIBLE : View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }
}
