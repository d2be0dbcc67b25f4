/*
 * Runs on both screens with a saved two-item playlist: an asset "silence.wav" with an artist and a
 * year, and "Song" served by a LocalServer with an album, the second marked current. Each test
 * shares either through the row's context item of group 4 or through the options item R.id.share.
 * sharedText then takes the next started activity, checks that it is a plain-text ACTION_SEND, and
 * returns its text. The expected texts show three formats: a row with artist and year in
 * parentheses, a playing track with its url, and a current but idle item with album and url.
 */
package com.dorreto.shvets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.Collection;

/** Sharing what is playing (options menu) or a row's track (context menu group 4), on both screens. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = Host.class)
public class ShareTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio609003.class}, {Audio609005.class}});
    }

    private final Class<? extends Activity> screen;
    /**
     * One server per test instance, closed in tearDown.
     */
    private final LocalServer server = new LocalServer();
    private Activity activity;

    public ShareTest(Class<? extends Activity> screen) throws Exception {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        // The saved playlist has its second track current, as a session that played it leaves it.
        activity = TrackInfoTest.launch(screen, 1,
                "{\"uri\":\"silence.wav\",\"title\":\"Silence\",\"artist\":\"Nobody\","
                        + "\"year\":\"1999\"}",
                "{\"uri\":\"" + server.url("/song.mp3") + "\",\"title\":\"Song\","
                        + "\"album\":\"Best of\"}").get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void contextShareDescribesTheRow() {
        // Row 0 is Silence, so the text carries its artist Nobody and year 1999 but no url.
        TrackInfoTest.contextItem(activity, 0, 4);
        assertEquals("Listening to Silence (Nobody, 1999)", sharedText());
    }

    @Test
    public void optionsShareTellsWhatIsPlaying() {
        // Registers a 60000 ms duration for the song's url so the shadow player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url("/song.mp3")),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        ListView list = (ListView) activity.findViewById(R.id.recycler);
        // The row view is built from the adapter and clicked to play row 1.
        list.getAdapter().getView(1, null, list).performClick();
        // Playback starts in the service, so the test waits until Host reports a running
        // AudioService that is playing.
        TrackInfoTest.await(() -> Host.running(AudioService.class) != null
                && Host.running(AudioService.class).isPlaying());
        share();
        // While the song plays, the text carries its title and url but not its album.
        assertEquals("Listening to Song " + server.url("/song.mp3"), sharedText());
    }

    @Test
    public void optionsShareDescribesCurrentItemWhenNothingPlays() {
        share();
        // With nothing playing, the current item from setUp is described with its album in
        // parentheses, followed by its url.
        assertEquals("Listening to Song (Best of) " + server.url("/song.mp3"), sharedText());
    }

    private void share() {
        // Calls the handler directly with the share item found in the shadow's options menu.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.share));
    }

    private String sharedText() {
        // getNextStartedActivity takes the intent off the queue, so each share is read once.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
