/*
 * Each start request is queued as a Download and run in arrival order on one worker thread, so
 * only one transfer is ever in progress. A Download copies its extras when the request arrives,
 * writes the data to a ".part" file beside the target and renames it into place only once it is
 * complete. The list of downloads lives on the main thread: CANCEL sets the volatile flag on
 * matching entries, and each finished run posts its own removal back there. The service stops
 * itself once that list is empty.
 */
package com.dorreto.shvets;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Started service that downloads FROM_URI to TO_PATH, one download at a time on a worker thread.
 * It broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with FROM_URI,
 * TO_PATH and AUDIO_CACHE_FILENAME. The CANCEL action stops the downloads of FROM_URI that were
 * requested before its TIMESTAMP.
 */
public class FileDownloader extends Service {

    /**
     * Connect and read timeouts in milliseconds; a read that stalls for 30 seconds fails the
     * download with an ERROR.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;
    // least time between two PROGRESS broadcasts of one download
    private static final long PROGRESS_INTERVAL = 500;

    private ExecutorService executor;
    private Handler handler;
    // touched on the main thread only
    private final List<Download> downloads = new ArrayList<Download>();

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("com.example.player.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String from = intent.getStringExtra("com.example.player.extra.FROM_URI");
            // Without a TIMESTAMP the limit is Long.MAX_VALUE, so every download of that uri
            // matches. The test is inclusive, so a download with the same timestamp is cancelled
            // too.
            long timestamp = intent.getLongExtra("com.example.player.extra.TIMESTAMP", Long.MAX_VALUE);

            for (Download download : downloads) {
                if (download.from.equals(from) && (download.timestamp <= timestamp)) {
                    download.cancelled = true;
                }
            }

            // A CANCEL that finds nothing queued stops the service at once; otherwise the last
            // finishing run stops it.
            if (downloads.isEmpty()) {
                stopSelf();
            }
        }
        else {
            Download download = new Download(intent);
            downloads.add(download);
            // The single-thread executor runs requests one after another, so a later request waits
            // until earlier ones end.
            executor.execute(download);
        }

        return START_NOT_STICKY;
    }

    // Downloads still queued run after this and report CANCELLED.
    @Override
    public void onDestroy() {
        for (Download download : downloads) {
            download.cancelled = true;
        }
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * One requested transfer; its fields are fixed at request time, except the cancel flag.
     */
    final class Download implements Runnable {

        final String from;
        final String to;
        final String accept;
        final boolean autoplay;
        final PendingIntent autoplayIntent;
        final String audioCacheFilename;
        final long timestamp;
        final boolean overwrite;
        final ArrayList<String> unacceptableMimeTypes;

        /**
         * Set on the main thread and read on the worker, hence volatile; it is checked before
         * starting and between reads.
         */
        volatile boolean cancelled;

        Download(Intent intent) {
            from = intent.getStringExtra("com.example.player.extra.FROM_URI");
            to = intent.getStringExtra("com.example.player.extra.TO_PATH");
            accept = intent.getStringExtra("com.example.player.extra.ACCEPT_HEADER");
            autoplay = intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false);
            autoplayIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
            audioCacheFilename = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
            // A request without TIMESTAMP gets 0, so any CANCEL for its uri with a timestamp of 0
            // or more matches it.
            timestamp = intent.getLongExtra("com.example.player.extra.TIMESTAMP", 0);
            overwrite = intent.getBooleanExtra("com.example.player.extra.OVERWRITE", false);
            unacceptableMimeTypes = intent.getStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES");
        }

        @Override
        public void run() {
            try {
                download();
            }
            finally {
                // Posted from finally so the entry leaves the list, and the service can stop,
                // however download() ends; the list is only changed on the main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        downloads.remove(Download.this);
                        if (downloads.isEmpty()) {
                            stopSelf();
                        }
                    }
                });
            }
        }

        private void download() {
            // Cancelled while still queued: only CANCELLED is sent, never DOWNLOADING.
            if (cancelled) {
                send(broadcast("com.example.player.FileDownloader.broadcast.CANCELLED"));
                return;
            }

            send(broadcast("com.example.player.FileDownloader.broadcast.DOWNLOADING"));

            File target = new File(to);
            // Without OVERWRITE a complete file already at the target is kept. Downloads go to a
            // part file first, so a file at the target is always complete.
            if (!overwrite && target.exists()) {
                // No network access in this case; receivers get DOWNLOADED for the existing file.
                sendDownloaded();
                return;
            }

            File part = new File(to + ".part");
            URLConnection connection = null;
            InputStream in = null;
            OutputStream out = null;

            try {
                connection = new URL(from).openConnection();
                connection.setConnectTimeout(CONNECT_TIMEOUT);
                connection.setReadTimeout(READ_TIMEOUT);
                if ((accept != null) && (accept.length() > 0)) {
                    connection.setRequestProperty("Accept", accept);
                }
                connection.connect();

                if (connection instanceof HttpURLConnection) {
                    HttpURLConnection http = (HttpURLConnection) connection;
                    // Any status outside 200–299, such as 404, ends the download with ERROR before
                    // any file is created.
                    int code = http.getResponseCode();
                    if ((code < 200) || (code >= 300)) {
                        sendError("HTTP " + code + " " + http.getResponseMessage() + ": " + from);
                        return;
                    }
                }

                String contentType = connection.getContentType();
                if ((contentType != null) && (unacceptableMimeTypes != null)) {
                    // The media type is cut at its parameters and lowercased, so "Audio/MPEG;
                    // charset=x" becomes "audio/mpeg". Entries in the list must be lowercase to
                    // match.
                    String mimeType = contentType;
                    int semicolon = mimeType.indexOf(';');
                    if (semicolon >= 0) {
                        mimeType = mimeType.substring(0, semicolon);
                    }
                    mimeType = mimeType.trim().toLowerCase(Locale.US);
                    if (unacceptableMimeTypes.contains(mimeType)) {
                        sendError("Unacceptable content type " + mimeType + ": " + from);
                        return;
                    }
                }

                // An unknown length (-1) is reported as TOTAL_BYTES 0, so receivers treat 0 as
                // unknown.
                long total = connection.getContentLength();
                if (total < 0) {
                    total = 0;
                }

                // has the system create the app's external files folder the cache directory is in
                getExternalFilesDir(null);
                File parent = part.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }

                in = connection.getInputStream();
                out = new FileOutputStream(part);

                byte[] buffer = new byte[16384];
                long progress = 0;
                // Starting at 0 makes the first chunk read send a PROGRESS right away, since
                // uptime is already past the interval.
                long lastProgressTime = 0;
                int count;
                // Ends on end of stream (-1) or on cancel; a read that blocks is only cut short by
                // the read timeout.
                while (!cancelled && ((count = in.read(buffer)) >= 0)) {
                    out.write(buffer, 0, count);
                    progress += count;

                    long now = SystemClock.uptimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL) {
                        lastProgressTime = now;
                        sendProgress(progress, total);
                    }
                }
                // Closed before the rename so all data is written; nulled so the finally block
                // does not close it again.
                out.close();
                out = null;

                // A cancelled transfer removes only the part file; an older file at the target is
                // left alone.
                if (cancelled) {
                    part.delete();
                    send(broadcast("com.example.player.FileDownloader.broadcast.CANCELLED"));
                    return;
                }

                // Throttling may have skipped the last chunks, so the final count is always sent;
                // for a 1,000,000-byte file the last PROGRESS reads 1,000,000 of 1,000,000.
                sendProgress(progress, total);

                // File.renameTo is not guaranteed to replace an existing file, so the old target
                // is removed first when overwriting.
                if (target.exists()) {
                    target.delete();
                }
                if (!part.renameTo(target)) {
                    part.delete();
                    sendError("Unable to write " + to);
                    return;
                }

                sendDownloaded();
            }
            catch (IOException | RuntimeException e) {
                if (out != null) {
                    try {
                        out.close();
                    }
                    catch (IOException ignored) {
                    }
                    out = null;
                }
                // Whatever was written is discarded, so a partial file never reaches the target
                // path.
                part.delete();
                if (cancelled) {
                    send(broadcast("com.example.player.FileDownloader.broadcast.CANCELLED"));
                }
                else {
                    sendError(e.toString());
                }
            }
            finally {
                if (in != null) {
                    try {
                        in.close();
                    }
                    catch (IOException ignored) {
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    }
                    catch (IOException ignored) {
                    }
                }
                // Only HTTP connections have a disconnect; other URL schemes just close their
                // stream above.
                if (connection instanceof HttpURLConnection) {
                    ((HttpURLConnection) connection).disconnect();
                }
            }
        }

        /**
         * Every broadcast carries the source, the target and the cache file name, so receivers can
         * tell which request it belongs to.
         */
        private Intent broadcast(String action) {
            Intent intent = new Intent(action);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.player.extra.FROM_URI", from);
            intent.putExtra("com.example.player.extra.TO_PATH", to);
            intent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
            return intent;
        }

        private void sendProgress(long progress, long total) {
            Intent intent = broadcast("com.example.player.FileDownloader.broadcast.PROGRESS");
            intent.putExtra("com.example.player.extra.PROGRESS_BYTES", progress);
            intent.putExtra("com.example.player.extra.TOTAL_BYTES", total);
            send(intent);
        }

        /**
         * The autoplay flag and intent are only passed along; receivers of DOWNLOADED decide
         * whether to send the intent.
         */
        private void sendDownloaded() {
            Intent intent = broadcast("com.example.player.FileDownloader.broadcast.DOWNLOADED");
            intent.putExtra("com.example.player.extra.AUTOPLAY", autoplay);
            if (autoplayIntent != null) {
                intent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            send(intent);
        }

        private void sendError(String message) {
            Intent intent = broadcast("com.example.player.FileDownloader.broadcast.ERROR");
            intent.putExtra("com.example.player.extra.ERROR_MESSAGE", message);
            send(intent);
        }

        private void send(Intent intent) {
            // Local broadcasts reach only receivers in this app's process.
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(intent);
        }
    }
}
