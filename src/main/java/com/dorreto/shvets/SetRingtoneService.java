/*
 * Each intent names a track, its asset folder and a RingtoneManager type; onHandleIntent passes
 * them to setRingtone, which picks the shared folder for the type, builds the media columns and
 * hands off to one of two storage paths by API level. From API 29 the file is created through the
 * MediaStore and written via its output stream; before that it is written to the public directory
 * and its path registered. Both paths reuse an existing matching entry and stream the bytes
 * through copyTrack, and the resulting content uri becomes the system default. The outcome goes
 * out as one local broadcast, success or error.
 */
package com.dorreto.shvets;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Copies a track into the shared ringtones, notifications or alarms folder, registers it with the
 * MediaStore and makes it the phone's default sound of that kind. Runs on IntentService's worker
 * thread and stops itself when done.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extras read by onHandleIntent: a parcelable AudioItem, the asset folder string and an int
     * RingtoneManager type.
     */
    static final String EXTRA_AUDIO_ITEM = "com.example.player.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.example.player.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.example.player.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them;
     * both carry the default category.
     */
    static final String BROADCAST_RINGTONE_SET = "com.example.player.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.example.player.SetRingtoneService.ERROR";

    /**
     * Applied to remote tracks only; a stalled connect or read ends in an IOException and so in
     * the error broadcast.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;

    public SetRingtoneService() {
        // IntentService uses this name for its worker thread.
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // -1 matches none of the three handled types, so a missing extra reaches setRingtone's
        // default case and the error broadcast.
        int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);

        try {
            setRingtone(item, folder, ringtoneType);

            Intent broadcast = new Intent(BROADCAST_RINGTONE_SET);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        } catch (IOException | RuntimeException e) {
            Intent broadcast = new Intent(BROADCAST_ERROR);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
    }

    private void setRingtone(AudioItem item, String folder, int ringtoneType) throws IOException {
        String directory;
        // Only the three single types map to a folder; a combined value such as TYPE_ALL falls to
        // the default and fails before anything is written.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                directory = Environment.DIRECTORY_ALARMS;
                break;
            }

            default: {
                throw new IOException("Unknown ringtone type " + ringtoneType);
            }
        }

        String fileName = fileNameOf(item);
        // A null or empty title falls back to the file name.
        String title = (item.title != null && item.title.length() > 0 ? item.title : fileName);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        // Exactly one of the three flags is true, the one matching the type: TYPE_ALARM gives
        // IS_ALARM true and IS_RINGTONE and IS_NOTIFICATION false; IS_MUSIC is always false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE,
                ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM,
                ringtoneType == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri ringtoneUri;
        // 29 is Android 10, where RELATIVE_PATH and IS_PENDING exist and plain file writes to
        // shared folders are restricted.
        if (Build.VERSION.SDK_INT >= 29) {
            ringtoneUri = addToMediaStore(item, folder, directory, fileName, values);
        } else {
            ringtoneUri = addFileToMediaStore(item, folder, directory, fileName, values);
        }

        // Reached only when the copy and registration succeeded, since any exception above skips
        // it.
        RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, ringtoneUri);
    }

    /**
     * API 29 on: the media store makes the file under the shared folder and the track is
     * written through it. The entry stays pending, hidden from other apps, until the copy is done.
     */
    @TargetApi(29)
    private Uri addToMediaStore(AudioItem item, String folder, String directory, String fileName,
                                ContentValues values) throws IOException {
        ContentResolver resolver = getContentResolver();
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // DIRECTORY_RINGTONES gives "Ringtones/"; the same string is stored and used in the lookup
        // below, so an earlier entry is found again.
        String relativePath = directory + '/';

        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(fileName));
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);

        // A track set before keeps its entry, rewritten, instead of getting a second one.
        Uri uri = findEntry(resolver, collection,
                MediaStore.MediaColumns.RELATIVE_PATH + " = ? AND "
                        + MediaStore.MediaColumns.DISPLAY_NAME + " = ?",
                new String[] { relativePath, fileName });
        if (uri != null) {
            // The update sets IS_PENDING back to 1 and rewrites the flags and title on the reused
            // entry before its bytes are replaced.
            resolver.update(uri, values, null, null);
        } else {
            uri = resolver.insert(collection, values);
        }
        // A found entry keeps its non-null uri, so this only catches an insert that returned null.
        if (uri == null) {
            throw new IOException("Unable to add " + relativePath + fileName + " to the media store");
        }

        String serverMimeType;
        try {
            // "wt" truncates, so a rewritten entry keeps no tail from a longer earlier track.
            OutputStream out = resolver.openOutputStream(uri, "wt");
            if (out == null) {
                throw new IOException("Unable to write " + uri);
            }
            try {
                serverMimeType = copyTrack(item, folder, out);
            } finally {
                out.close();
            }
        } catch (IOException | RuntimeException e) {
            // On failure the entry, new or reused, is deleted so no half-written pending file
            // stays; the exception is rethrown to reach onHandleIntent.
            resolver.delete(uri, null, null);
            throw e;
        }

        ContentValues done = new ContentValues();
        done.put(MediaStore.MediaColumns.IS_PENDING, 0);
        // The server's audio type replaces the extension guess only when given; asset copies keep
        // the guess.
        if (serverMimeType != null) {
            done.put(MediaStore.MediaColumns.MIME_TYPE, serverMimeType);
        }
        // Clearing IS_PENDING publishes the finished entry.
        resolver.update(uri, done, null, null);

        return uri;
    }

    /** Before API 29: the track is copied to the public folder and its path registered. */
    private Uri addFileToMediaStore(AudioItem item, String folder, String directory,
                                    String fileName, ContentValues values) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // Fails only when the folder is missing and cannot be made.
        if (! dir.isDirectory() && ! dir.mkdirs()) {
            throw new IOException("Unable to create " + dir);
        }

        File file = new File(dir, fileName);
        String mimeType;
        // Set only after a full copy, so the finally deletes a partial file on any failure while
        // the exception still propagates.
        boolean copied = false;
        // An existing file of the same name is overwritten.
        OutputStream out = new FileOutputStream(file);
        try {
            mimeType = copyTrack(item, folder, out);
            copied = true;
        } finally {
            out.close();
            if (! copied) {
                file.delete();
            }
        }

        String path = file.getAbsolutePath();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                (mimeType != null ? mimeType : mimeTypeOf(fileName)));

        ContentResolver resolver = getContentResolver();
        // The collection, internal or external audio, is chosen from the path.
        Uri collection = MediaStore.Audio.Media.getContentUriForPath(path);

        // A file set before keeps its entry, updated, instead of getting a second one.
        Uri uri = findEntry(resolver, collection, MediaStore.MediaColumns.DATA + " = ?",
                new String[] { path });
        if (uri != null) {
            resolver.update(uri, values, null, null);
        } else {
            uri = resolver.insert(collection, values);
        }
        if (uri == null) {
            throw new IOException("Unable to add " + path + " to the media store");
        }
        return uri;
    }

    /** The uri of the first entry of the collection that the selection finds, or null. */
    private static Uri findEntry(ContentResolver resolver, Uri collection, String selection,
                                 String[] selectionArgs) {
        Cursor cursor = resolver.query(collection, new String[] { MediaStore.MediaColumns._ID },
                selection, selectionArgs, null);
        // A null cursor is treated as no match, so the caller inserts a new entry.
        if (cursor == null) {
            return null;
        }
        try {
            // Only the first matching row is used; any further matches are left as they are.
            return (cursor.moveToFirst()
                    ? ContentUris.withAppendedId(collection, cursor.getLong(0))
                    : null);
        } finally {
            cursor.close();
        }
    }

    /**
     * Copies an asset (under the playlist folder when one is set) or a remote file into out.
     * Returns the audio MIME type the server gave, or null.
     */
    private String copyTrack(AudioItem item, String folder, OutputStream out) throws IOException {
        String mimeType = null;
        InputStream in;
        HttpURLConnection httpConnection = null;

        if (item.isAsset()) {
            String assetPath = item.uri;
            // An empty folder counts as none; folder "tones" and uri "bell.mp3" open
            // "tones/bell.mp3".
            if (folder != null && ! "".equals(folder)) {
                assetPath = folder + '/' + assetPath;
            }
            in = getAssets().open(assetPath);
        } else {
            URLConnection connection = new URL(item.uri).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            // Only HTTP and HTTPS connections get a status check; other schemes are read without
            // one.
            if (connection instanceof HttpURLConnection) {
                httpConnection = (HttpURLConnection) connection;
                // Anything outside 200 to 299, such as 404 or 500, fails here before any byte
                // reaches out.
                int responseCode = httpConnection.getResponseCode();
                if (responseCode < 200 || responseCode >= 300) {
                    httpConnection.disconnect();
                    throw new IOException("HTTP " + responseCode + " for " + item.uri);
                }
            }
            in = connection.getInputStream();
            // A type that is not audio, such as text/html, gives null and leaves the choice to the
            // file name.
            mimeType = audioMimeType(connection.getContentType());
        }

        try {
            // Streams in 8 KiB chunks, so the track is never held whole in memory; read returns -1
            // only at end of stream.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // The input is closed and the connection dropped even when the copy fails; out stays
            // open for the caller to close.
            in.close();
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }

        return mimeType;
    }

    /** The last path segment of the track's uri, else its title, made safe as a file name. */
    private static String fileNameOf(AudioItem item) {
        // A uri ending in sounds/bell.mp3 gives "bell.mp3"; a uri with no path gives null and
        // falls back to the title.
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = (item.title != null && item.title.length() > 0 ? item.title : "ringtone");
        }
        // Backslash, slash, colon, star, question mark, quote, angle brackets and bar become
        // underscores: "a:b?.mp3" becomes "a_b_.mp3".
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /** A Content-Type header's audio type without its parameters, or null. */
    private static String audioMimeType(String contentType) {
        if (contentType == null) {
            return null;
        }
        int separator = contentType.indexOf(';');
        // "Audio/MPEG; charset=x" gives "Audio/MPEG"; the audio check ignores case, but the
        // returned type keeps the header's case.
        String type = (separator >= 0 ? contentType.substring(0, separator) : contentType).trim();
        return (type.toLowerCase(Locale.US).startsWith("audio/") ? type : null);
    }

    /**
     * Tries MimeTypeMap with the lowercased extension, then the JDK's name table, and falls back
     * to audio/mpeg; "bell.OGG" looks up "ogg", while "bell" with no dot goes straight to the
     * fallbacks.
     */
    private static String mimeTypeOf(String fileName) {
        String mimeType = null;

        int dot = fileName.lastIndexOf('.');
        if (dot >= 0) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    fileName.substring(dot + 1).toLowerCase(Locale.US));
        }
        if (mimeType == null) {
            mimeType = URLConnection.guessContentTypeFromName(fileName);
        }
        return (mimeType != null ? mimeType : "audio/mpeg");
    }
}
