package com.dorreto.shvets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status from its stream server's 7.html page (same host and port as
 * the stream), whose body is
 * "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE".
 */
public class MetadataFetchTask extends MetadataTask<String, ShoutcastInfo> {

    /**
     * Receives the lookup's outcome on the main thread. A failed lookup reports
     * onTrackLoadError and then onTrackLoaded(ShoutcastInfo.empty()), so the info still shows.
     */
    public interface TrackLoadListener {
        void onTrackLoaded(ShoutcastInfo info);

        /**
         * html is the url of the stream whose status page failed (the screens keep it as
         * lastBadHtml); code is -1 (unreachable or unreadable), -2 (an HTTP status other than
         * 200) or -3 (a page without the seven values).
         */
        void onTrackLoadError(String html, int code);
    }

    private static final int ERROR_UNREACHABLE = -1;
    private static final int ERROR_HTTP_STATUS = -2;
    private static final int ERROR_MALFORMED = -3;

    private static final int TIMEOUT_MILLIS = 15000;

    private static final Pattern BODY =
            Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final TrackLoadListener listener;
    private String streamUrl;
    private int errorCode;

    public MetadataFetchTask(TrackLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        // The stream's url must be the first and only parameter.
        streamUrl = params[0];

        HttpURLConnection connection = null;
        try {
            URL url = new URL(streamUrl);
            // A url without a port uses its protocol's default, e.g. 80 for http.
            int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
            // Only protocol, host and port are kept; the stream's path and query are dropped.
            URL statusUrl = new URL(url.getProtocol(), url.getHost(), port, "/7.html");

            connection = (HttpURLConnection)statusUrl.openConnection();
            // The stream server serves 7.html only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);

            // Only 200 counts; any other status, even another 2xx, is ERROR_HTTP_STATUS.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP_STATUS;
                return null;
            }

            // The page is decoded as UTF-8.
            ShoutcastInfo info = parse(read(connection.getInputStream()));
            if (info == null) {
                errorCode = ERROR_MALFORMED;
            }
            return info;
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = ERROR_UNREACHABLE;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // errorCode was set on the worker thread; AsyncTask makes it visible here.
        if (info == null) {
            listener.onTrackLoadError(streamUrl, errorCode);
            info = ShoutcastInfo.empty();
        }
        listener.onTrackLoaded(info);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** Null when the page's text is not the seven comma-separated values. */
    private static ShoutcastInfo parse(String page) {
        Matcher body = BODY.matcher(page);
        // The body's content if there is one, else the whole page, with tags removed:
        // "<body>5,1,10,100,7,128,A - B, Live</body>" gives "5,1,10,100,7,128,A - B, Live".
        String text = (body.find() ? body.group(1) : page).replaceAll("<[^>]*>", "").trim();

        // The song title is last and may itself hold commas.
        String[] values = text.split(",", 7);
        if (values.length < 7) {
            return null;
        }

        try {
            // With the example above the title is "A - B, Live"; a non-numeric field among the
            // first six gives null.
            ShoutcastInfo info = new ShoutcastInfo(values[6].trim());
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.status = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
