package com.dorreto.shvets;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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

    static final String EXTRA_AUDIO_ITEM = "com.example.player.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.example.player.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.example.player.SetRingtoneService.RINGTONE_TYPE";

    static final String BROADCAST_RINGTONE_SET = "com.example.player.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.example.player.SetRingtoneService.ERROR";

    static final String EXTRA_ERROR_MESSAGE = "com.example.player.extra.ERROR_MESSAGE";

    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;

    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);

        try {
            setRingtone(item, folder, ringtoneType);

            Intent broadcast = new Intent(BROADCAST_RINGTONE_SET);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        } catch (IOException | RuntimeException e) {
            Intent broadcast = new Intent(BROADCAST_ERROR);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
    }

    private void setRingtone(AudioItem item, String folder, int ringtoneType) throws IOException {
        String directory;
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

        if (item == null || item.uri == null || item.uri.length() == 0) {
            throw new IOException("No track to set");
        }

        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (! dir.isDirectory() && ! dir.mkdirs()) {
            throw new IOException("Unable to create " + dir);
        }

        String fileName = fileNameOf(item);
        File file = new File(dir, fileName);
        String mimeType = copyTrack(item, folder, file);
        if (mimeType == null) {
            mimeType = mimeTypeOf(fileName);
        }

        String path = file.getAbsolutePath();
        String title = (item.title != null && item.title.length() > 0 ? item.title : fileName);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE,
                ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM,
                ringtoneType == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        if (contentUri == null) {
            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }

        // A file set before is registered again, not twice.
        ContentResolver resolver = getContentResolver();
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + " = ?", new String[] { path });

        Uri ringtoneUri = resolver.insert(contentUri, values);
        if (ringtoneUri == null) {
            throw new IOException("Unable to add " + path + " to the media store");
        }

        RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, ringtoneUri);
    }

    /**
     * Copies an asset (under the playlist folder when one is set) or a remote file to the target.
     * Returns the MIME type the server gave, or null. A partial copy is deleted.
     */
    private String copyTrack(AudioItem item, String folder, File target) throws IOException {
        String mimeType = null;
        InputStream in;
        HttpURLConnection httpConnection = null;

        if (item.isAsset()) {
            String assetPath = item.uri;
            if (folder != null && ! "".equals(folder)) {
                assetPath = folder + '/' + assetPath;
            }
            in = getAssets().open(assetPath);
        } else {
            URLConnection connection = new URL(item.uri).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            if (connection instanceof HttpURLConnection) {
                httpConnection = (HttpURLConnection) connection;
                int responseCode = httpConnection.getResponseCode();
                if (responseCode < 200 || responseCode >= 300) {
                    httpConnection.disconnect();
                    throw new IOException("HTTP " + responseCode + " for " + item.uri);
                }
            }
            in = connection.getInputStream();
            mimeType = audioMimeType(connection.getContentType());
        }

        boolean copied = false;
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
            copied = true;
        } finally {
            in.close();
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
            if (! copied) {
                target.delete();
            }
        }

        return mimeType;
    }

    /** The last path segment of the track's uri, else its title made safe as a file name. */
    private static String fileNameOf(AudioItem item) {
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = (item.title != null && item.title.length() > 0 ? item.title : "ringtone");
        }
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /** A Content-Type header's audio type without its parameters, or null. */
    private static String audioMimeType(String contentType) {
        if (contentType == null) {
            return null;
        }
        int separator = contentType.indexOf(';');
        String type = (separator >= 0 ? contentType.substring(0, separator) : contentType).trim();
        return (type.toLowerCase(Locale.US).startsWith("audio/") ? type : null);
    }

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
        return (mimeType != null ? mimeType : "audio/*");
    }
}
