/*
 * Checks, for each screen, that a row's context menu sets its track as the ringtone (group 1),
 * notification sound (group 2) or alarm sound (group 3). The tests drive the row's real context
 * menu, the permission and write-settings dialogs, and the system result callbacks. Each outcome
 * is read through the broadcasts list, filled by the receiver with every RINGTONE_SET or ERROR
 * action in arrival order, together with RingtoneManager's default URI and the fake media store
 * row it points to. setUp gives every test mounted storage, granted storage permission and a fresh
 * FakeMediaProvider; tests revoke or change these as they need, and tearDown shuts the provider
 * down.
 */
package com.dorreto.shvets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A row's context menu groups 1, 2 and 3 set its track as the ringtone, notification or alarm
 * sound, on both screens. Robolectric's FakeMediaProvider plays the system's media store.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = Host.class)
public class RingtoneTest {

    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Action names of SetRingtoneService's local broadcasts; exactly one RINGTONE_SET and no ERROR
     * is what assertDefault treats as success.
     */
    private static final String RINGTONE_SET = "com.example.player.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.example.player.SetRingtoneService.ERROR";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each array holds only the screen class, matching the one-argument constructor.
        return Arrays.asList(new Object[] {Audio609003.class}, new Object[] {Audio609005.class});
    }

    private final Class<? extends Activity> screen;
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the action is kept; the order of arrival is what the assertions compare.
            broadcasts.add(intent.getAction());
        }
    };
    private Application app;
    private FakeMediaProvider mediaStore;

    public RingtoneTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registers the fake provider under MediaStore.AUTHORITY, so media store inserts and
        // queries in the app and in these checks reach it.
        mediaStore = Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        // Storage starts mounted; the test that needs it missing sets MEDIA_REMOVED and restores
        // it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(STORAGE);
        IntentFilter filter = new IntentFilter(RINGTONE_SET);
        filter.addAction(ERROR);
        // Broadcasts carrying the default category match only if the filter lists it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        mediaStore.shutdown();
    }

    @Test
    public void writeSettingsScreenResumesTheRequestWithAccessAndDropsItWithout() {
        // ERRORED leaves the app without write-settings access, so choosing a notification sound
        // first shows the request dialog.
        setCanWriteSettings(false);
        Activity activity = Host.launch(screen).get();
        ShadowActivity shadowActivity = shadowOf(activity);

        select(activity, "Silence", 2);
        assertEquals(activity.getString(R.string.write_settings_permission_request), dialogMessage());
        click(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowActivity.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // 50 is the request code the screen starts the system settings screen with, and it must
        // match when the result is delivered.
        assertEquals(50, settings.requestCode);
        // A canceled result while access is still missing drops the pending request.
        shadowActivity.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        Host.settle();
        // The request is dropped: access granted later does not bring it back.
        setCanWriteSettings(true);
        shadowActivity.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        Host.settle();
        assertNothingSet(RingtoneManager.TYPE_NOTIFICATION);

        setCanWriteSettings(false);
        select(activity, "Silence", 2);
        click(DialogInterface.BUTTON_POSITIVE);
        settings = shadowActivity.getNextStartedActivityForResult();
        // Access is granted before the result arrives, and the result code is still
        // RESULT_CANCELED. The request resumes anyway, so what matters is the access at the moment
        // the result comes back.
        setCanWriteSettings(true);
        shadowActivity.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        Host.settle();
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, asset("silence.wav"));
    }

    @Test
    public void storagePermissionGrantedAfterRationaleSetsTheAlarm() {
        shadowOf(app).denyPermissions(STORAGE);
        // With rationale on and the permission denied, the screen shows its explanation dialog
        // before asking.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        Activity activity = Host.launch(screen).get();

        select(activity, "Silence", 3);
        assertEquals(activity.getString(R.string.file_save_permission_request), dialogMessage());
        click(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
        // Granted before the callback, so any permission check the screen makes then agrees with
        // the granted result passed in.
        shadowOf(app).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        Host.settle();

        assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                MediaStore.Audio.AudioColumns.IS_ALARM, asset("silence.wav"));
    }

    @Test
    public void storagePermissionRefusedSetsNothing() {
        shadowOf(app).denyPermissions(STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        Activity activity = Host.launch(screen).get();

        // Declining the rationale asks for nothing.
        select(activity, "Silence", 1);
        // The negative button closes the rationale, and no permission request follows.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Without rationale the screen asks for the permission straight away, with no dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        select(activity, "Silence", 1);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        Host.settle();

        assertNothingSet(RingtoneManager.TYPE_RINGTONE);
    }

    @Test
    public void remoteFileBecomesTheRingtone() throws Exception {
        // Served as /tone.mp3 and expected byte for byte in the copy the service saves.
        byte[] tone = "ID3 remote tone".getBytes(StandardCharsets.US_ASCII);
        // /tone.mp3 answers 200 and /gone.mp3 answers 404 with an empty body; try-with-resources
        // stops the server.
        try (LocalServer server = new LocalServer().serve("/tone.mp3", 200, "audio/mpeg", tone)
                .serve("/gone.mp3", 404, "text/plain", new byte[0])) {
            // Written before launch so the screen loads these two URLs as rows titled "Tone" and
            // "Gone".
            savePlaylist(server.url("/tone.mp3"), server.url("/gone.mp3"));
            Activity activity = Host.launch(screen).get();

            select(activity, "Tone", 1);
            assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                    MediaStore.Audio.AudioColumns.IS_RINGTONE, tone);

            // A copy that fails broadcasts ERROR, keeps the default and leaves no entry behind.
            broadcasts.clear();
            // The current ringtone, saved to check that the failed copy leaves it in place.
            Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
            select(activity, "Gone", 1);
            settleUntil(() -> ! broadcasts.isEmpty());
            assertEquals(Collections.singletonList(ERROR), broadcasts);
            assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
            try (Cursor cursor = app.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
                // A single media store row means only the Tone copy exists; the failed copy left
                // nothing.
                assertEquals(1, cursor.getCount());
            }
        }
    }

    @Test
    public void liveStreamMissingStorageAndRingtoneWithoutTelephonyAreRefused() {
        Activity activity = Host.launch(screen).get();

        select(activity, "Live radio", 2);
        // Live-stream rows are refused with a toast naming the sound type, here the notification
        // sound of group 2.
        assertEquals(activity.getString(R.string.unable_to_set_live_stream,
                activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(activity, "Silence", 3);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // The ringtone item is taken while it is still offered, so it can be selected after
        // telephony is switched off.
        MenuItem ringtone = menuItem(activity, "Silence", 1);
        shadowOf(activity.getSystemService(TelephonyManager.class))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With no phone type, group 1 is left out of the menu while group 2 stays.
        assertNull(menuItem(activity, "Silence", 1));
        assertNotNull(menuItem(activity, "Silence", 2));
        // Selecting the item taken earlier is refused with the wifi toast.
        activity.onContextItemSelected(ringtone);
        Host.settle();
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi),
                ShadowToast.getTextOfLatestToast());

        assertNothingSet(RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM);
    }

    /** The default sound of the type is a finished media store entry of that kind: the copy, in the folder. */
    private void assertDefault(int type, String folder, String kindColumn, byte[] expected) {
        // Waits for the first broadcast, then requires exactly one RINGTONE_SET, so any ERROR
        // fails the check.
        settleUntil(() -> ! broadcasts.isEmpty());
        assertEquals(Collections.singletonList(RINGTONE_SET), broadcasts);
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertNotNull(uri);
        // Reads back the file path, the kind flag such as IS_RINGTONE, and IS_PENDING.
        String[] columns = {MediaStore.MediaColumns.DATA, kindColumn, MediaStore.MediaColumns.IS_PENDING};
        try (Cursor cursor = app.getContentResolver().query(uri, columns, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            File file = new File(cursor.getString(0));
            // The copy must sit directly in the type's folder under external storage, for example
            // Ringtones for a ringtone.
            assertEquals(new File(Environment.getExternalStorageDirectory(), folder), file.getParentFile());
            assertEquals(1, cursor.getInt(1));
            // IS_PENDING 0 means the entry was finished, not left half-written.
            assertEquals(0, cursor.getInt(2));
            assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** No SetRingtoneService ran or runs, and the types have no default sound. */
    private void assertNothingSet(int... types) {
        // Host.running must report no SetRingtoneService.
        assertNull(Host.running(SetRingtoneService.class));
        assertEquals(Collections.emptyList(), broadcasts);
        for (int type : types) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        }
    }

    private void setCanWriteSettings(boolean canWrite) {
        // Sets the write-settings app op for this app's uid and package; MODE_ERRORED stands for
        // no access in these tests.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(),
                canWrite ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private byte[] asset(String name) {
        // Assets sit in a folder named after the screen class, for example
        // "Audio609003/silence.wav".
        try (InputStream in = app.getAssets().open(screen.getSimpleName() + "/" + name)) {
            return in.readAllBytes();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private void savePlaylist(String toneUrl, String goneUrl) throws Exception {
        // Gives the same id and items layout as the manager's saved file; the titles "Tone" and
        // "Gone" are what select looks rows up by.
        String json = "{\"id\":\"" + screen.getSimpleName() + "/ringtones\",\"items\":["
                + "{\"uri\":\"" + toneUrl + "\",\"title\":\"Tone\",\"type\":\"audio\"},"
                + "{\"uri\":\"" + goneUrl + "\",\"title\":\"Gone\",\"type\":\"audio\"}]}";
        try (FileOutputStream out = new FileOutputStream(
                new File(app.getFilesDir(), screen.getSimpleName() + "_playlist.json"))) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The row's context menu item of the group, built as a long press builds it; null if not offered. */
    private static MenuItem menuItem(Activity activity, String title, int group) {
        // Rows appear only once the playlist has loaded in the background, so this waits for the
        // titled row to be laid out.
        settleUntil(() -> row(activity, title) != null);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // createContextMenu fills the builder through the same calls a long press makes, so groups
        // the screen leaves out are absent.
        row(activity, title).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Returns the first item of the group; null means the screen did not offer that sound
            // type for the row.
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private static View row(Activity activity, String title) {
        ListView list = activity.findViewById(R.id.recycler);
        // Only rows currently laid out as children are searched; getPositionForView maps each
        // child back to its adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((AudioItem) list.getItemAtPosition(list.getPositionForView(row))).title)) {
                return row;
            }
        }
        return null;
    }

    /** Settles until the condition holds: background work can outlast one quiet spell. */
    private static void settleUntil(BooleanSupplier condition) {
        // 30 s limit. The first settle always runs, even if the condition already holds, so
        // pending work still goes through.
        long deadline = System.currentTimeMillis() + 30000;
        Host.settle();
        while (! condition.getAsBoolean()) {
            // Fails once the deadline passes while the condition is still false.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Host.settle();
        }
    }

    private static void select(Activity activity, String title, int group) {
        // onContextItemSelected must return true, meaning the screen handled the item, before the
        // settle lets any started work run.
        assertTrue(activity.onContextItemSelected(menuItem(activity, title, group)));
        Host.settle();
    }

    private static String dialogMessage() {
        // Reads the message of the most recently created alert dialog.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void click(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog must still be showing. The settle after the click lets the work it starts,
        // such as a permission request or the service, run before the caller checks.
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        Host.settle();
    }
}
