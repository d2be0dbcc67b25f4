package com.dorreto.shvets;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * A screen's list of tracks with its current track and play order. Item indexes are positions in
 * the list as shown; the play order is the natural order, or a shuffled one in SHUFFLE mode.
 * <p>
 * A playlist id has the form "folder/name": the folder is the assets folder that asset tracks'
 * uris are relative to.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** How a saved copy is rebuilt from its sources: on its own. */
    public enum RefreshMode {
        AUTOMATIC
    }

    /** Why the player moves on: the user asked, or the current track finished. */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    private static final String TAG = "Playlist";

    /**
     * Matches a leading scheme such as "http:" or "file:"; a uri without one is an asset path.
     */
    private static final Pattern SCHEME = Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]*:");

    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * Guarded by the class lock through ensureInitialized().
     */
    private static Random random;

    /**
     * The application context, kept from the last context handed in, so an expander built from
     * an id alone (the manager's) can still open assets.
     */
    private static volatile Context appContext;

    public String id;
    public String name;
    public String description;
    public String author;
    public String version;
    public String language;
    public String imageUri;
    public String category;
    /** The assets folder of the asset tracks: an asset's path is folder + '/' + its uri. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** What the player is doing with this playlist; the screens copy it from AudioService. */
    public AudioService.State state = AudioService.State.Stopped;

    /**
     * An unmodifiable copy: the items never change, so index checks need no lock.
     */
    private final List<AudioItem> items;
    /** Item indexes in shuffled play order; followed while shuffleMode is SHUFFLE. */
    private int[] order;
    /**
     * -1 while no track is current.
     */
    private int currentIndex = -1;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.folder = folderOf(id);
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
        // Starts natural, so SHUFFLE plays in list order until shuffle() runs.
        this.order = naturalOrder(this.items.size());
    }

    /** The shared random source of shuffle(), created on first use. */
    public static synchronized Random ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
        return random;
    }

    /** True when any entry of the arrays is a list (e.g. an .m3u file) that expands into tracks. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < files.length; i++) {
            // A missing type entry passes null, and the type is then judged from the file.
            if (AudioItem.Type.parse(at(types, i), files[i]).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at an item index, or null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    /** Takes a valid item index, or -1 for no current track; any other value is ignored. */
    public synchronized void setCurrentIndex(int index) {
        // Other values are ignored: 5 on a three-item list leaves the index as it was.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public synchronized boolean isCurrentIndex(int index) {
        // Never true for -1.
        return index == currentIndex && isValidIndex(index);
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    /** The key the cache keeps for a track: its uri. */
    public String getTrackKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The index of this very item, else of the first item that is the same track, else -1. */
    public int indexOf(AudioItem item) {
        if (item == null) {
            return -1;
        }
        // Identity first, so among duplicate tracks the very item asked for is found.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        if (uri == null) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: the same id (one may be a reloaded or expanded copy of the other). */
    public boolean isSameAs(Playlist other) {
        if (other == null) {
            return false;
        }
        // Two different playlists with null ids are never the same.
        return other == this || (id != null && id.equals(other.id));
    }

    /** The same playlist: the same tracks in the same list order, and the same current track. */
    public boolean matches(Playlist other) {
        if (other == this) {
            return true;
        }
        // The current index counts, so the same tracks with another current track do not match.
        if (other == null || !equal(id, other.id) || other.items.size() != items.size()
                || other.getCurrentIndex() != getCurrentIndex()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Both playlists play their items in the same order. */
    public boolean sharesOrderWith(Playlist other) {
        // Each order is read under its own playlist's lock, not both at once.
        return other != null && Arrays.equals(playOrder(), other.playOrder());
    }

    /**
     * In SHUFFLE mode makes a new random play order, led by the current track so the others all
     * follow it; otherwise restores the natural order.
     */
    public synchronized void shuffle() {
        int count = items.size();
        int[] newOrder = naturalOrder(count);
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            Random r = ensureInitialized();
            // Fisher–Yates: every permutation is equally likely.
            for (int i = count - 1; i > 0; i--) {
                int j = r.nextInt(i + 1);
                int t = newOrder[i];
                newOrder[i] = newOrder[j];
                newOrder[j] = t;
            }
            // Order [2,0,1] with current 1 at position 2 becomes [1,0,2]. With no current track
            // (-1) the position is -1 and nothing is swapped.
            int position = positionOf(newOrder, currentIndex);
            if (position > 0) {
                newOrder[position] = newOrder[0];
                newOrder[0] = currentIndex;
            }
        }
        // A new array replaces the old, so a caller holding the old one never sees it half
        // changed.
        order = newOrder;
    }

    /**
     * Moves to the next track in play order. MANUAL always moves, wrapping at the end. COMPLETED
     * follows repeatMode: ONE_TRACK keeps the track, ALL_TRACKS moves on and wraps, OFF moves on
     * but returns false, leaving the index alone, once the last track in play order is done.
     * Returns whether there is a track to play.
     */
    public synchronized boolean moveToNext(AdvanceReason reason) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            // With no current track this returns false.
            return isValidIndex(currentIndex);
        }
        int[] playOrder = playOrder();
        // No current track gives -1, so the move goes to (−1 + 1) % count = 0, the first track in
        // play order.
        int position = positionOf(playOrder, currentIndex);
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF
                && position == count - 1) {
            return false;
        }
        // Order [2,0,1] with current 1: position 2, next is order[0] = 2.
        currentIndex = playOrder[(position + 1) % count];
        return true;
    }

    /** Moves to the previous track in play order, wrapping at the start. */
    public synchronized void moveToPrevious() {
        int count = items.size();
        if (count == 0) {
            return;
        }
        int[] playOrder = playOrder();
        int position = positionOf(playOrder, currentIndex);
        // No current track starts from the last track in play order; order [2,0,1] with current 2
        // goes back to 1.
        currentIndex = playOrder[position < 0 ? count - 1 : (position - 1 + count) % count];
    }

    private synchronized int[] playOrder() {
        // SEQUENTIAL ignores order without clearing it, so a saved shuffled order stays until
        // shuffle() runs.
        return shuffleMode == ShuffleMode.SHUFFLE ? order : naturalOrder(items.size());
    }

    private static int[] naturalOrder(int count) {
        int[] result = new int[count];
        for (int i = 0; i < count; i++) {
            result[i] = i;
        }
        return result;
    }

    private static int positionOf(int[] playOrder, int index) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Synchronized so modes, index and order are saved as one state; order is saved in every mode.
     */
    synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("description", description);
        json.put("author", author);
        json.put("version", version);
        json.put("language", language);
        json.put("imageUri", imageUri);
        json.put("category", category);
        json.put("folder", folder);
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("currentIndex", currentIndex);
        JSONArray itemsJson = new JSONArray();
        for (AudioItem item : items) {
            itemsJson.put(item.toJson());
        }
        json.put("items", itemsJson);
        JSONArray orderJson = new JSONArray();
        for (int index : order) {
            orderJson.put(index);
        }
        json.put("order", orderJson);
        return json;
    }

    /** Builds a playlist from its saved form; missing values take their defaults. */
    static Playlist fromJson(JSONObject json) {
        List<AudioItem> items = new ArrayList<>();
        // Missing items give an empty playlist; entries that are not objects are skipped.
        JSONArray itemsJson = json.optJSONArray("items");
        if (itemsJson != null) {
            for (int i = 0; i < itemsJson.length(); i++) {
                JSONObject itemJson = itemsJson.optJSONObject(i);
                if (itemJson != null) {
                    items.add(AudioItem.fromJson(itemJson));
                }
            }
        }

        Playlist playlist = new Playlist(string(json, "id"), items);
        playlist.name = string(json, "name");
        playlist.description = string(json, "description");
        playlist.author = string(json, "author");
        playlist.version = string(json, "version");
        playlist.language = string(json, "language");
        playlist.imageUri = string(json, "imageUri");
        playlist.category = string(json, "category");
        // Without the key the folder taken from the id stays; a null value clears it.
        if (json.has("folder")) {
            playlist.folder = string(json, "folder");
        }
        // A missing or unknown name falls back to the default.
        playlist.shuffleMode = enumValue(ShuffleMode.class, string(json, "shuffleMode"),
                ShuffleMode.SEQUENTIAL);
        playlist.repeatMode = enumValue(RepeatMode.class, string(json, "repeatMode"),
                RepeatMode.OFF);

        // A saved order is kept if it lists as many indexes as there are items.
        JSONArray orderJson = json.optJSONArray("order");
        if (orderJson != null && orderJson.length() == items.size()) {
            for (int i = 0; i < items.size(); i++) {
                playlist.order[i] = orderJson.optInt(i);
            }
        }

        // A saved index out of range is ignored and the index stays -1.
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        return playlist;
    }

    private static String string(JSONObject json, String key) {
        // isNull is true for a missing key and for JSON null, so both give null rather than the
        // text "null".
        return json.isNull(key) ? null : json.optString(key, null);
    }

    private static <E extends Enum<E>> E enumValue(Class<E> type, String name, E fallback) {
        if (name != null) {
            try {
                return Enum.valueOf(type, name);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Unknown " + type.getSimpleName() + " " + name);
            }
        }
        return fallback;
    }

    /** The folder part of an id "folder/name", or null when the id has no '/'. */
    static String folderOf(String id) {
        if (id == null) {
            return null;
        }
        int slash = id.lastIndexOf('/');
        // "a/b/c" gives "a/b"; "/name" gives null, since slash must be past the first character.
        return slash > 0 ? id.substring(0, slash) : null;
    }

    /** The name part of an id "folder/name". */
    static String nameOf(String id) {
        if (id == null) {
            return null;
        }
        // An id without '/' is its own name; "radio/news" gives "news".
        return id.substring(id.lastIndexOf('/') + 1);
    }

    private static String at(String[] values, int index) {
        // Null or short arrays give null for the missing entries.
        return (values != null && index < values.length) ? values[index] : null;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private static boolean hasScheme(String uri) {
        return SCHEME.matcher(uri).find();
    }

    private static Context rememberContext(Context context) {
        // The application context, so the static field holds no Activity.
        appContext = context.getApplicationContext();
        return appContext;
    }

    /**
     * Builds a playlist from the screen's track arrays. An entry whose type is a playlist (an
     * .m3u file in the assets folder or at a URL) is replaced by the tracks it lists.
     */
    public static class Expander {

        private enum Progress {
            IDLE,
            STARTED,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        public String id;
        public String name;
        public String description;
        public String author;
        public String version;
        public String language;
        public String imageUri;
        public String category;
        public String ownerClassName;
        public RefreshMode refreshMode = RefreshMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final Context context;

        /** Entries as { file, title, description, type }. */
        private final List<String[]> entries = new ArrayList<>();

        /**
         * Volatile because cancel() may come from another thread while build() runs.
         */
        private volatile Progress progress = Progress.IDLE;

        public Expander(Context context) {
            this.context = rememberContext(context);
        }

        /**
         * No context: asset lists are opened through the context remembered last.
         */
        public Expander(String id, String name) {
            this.context = null;
            this.id = id;
            this.name = name;
        }

        /** Adds the entries of the screen's array resources. */
        public Expander setTracks(Context context, int filesRes, int titlesRes,
                                  int descriptionsRes, int typesRes) {
            rememberContext(context);
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes),
                    resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes),
                    resources.getStringArray(typesRes));
        }

        /** Adds one entry per file; the other arrays give its title, description and type. */
        public Expander addTracks(String[] files, String[] titles, String[] descriptions,
                                  String[] types) {
            for (int i = 0; i < files.length; i++) {
                entries.add(new String[] { files[i], at(titles, i), at(descriptions, i), at(types, i) });
            }
            // Only IDLE moves on, so adding entries after a cancel keeps the expander cancelled.
            if (progress == Progress.IDLE) {
                progress = Progress.STARTED;
            }
            return this;
        }

        /** Tracks have been added and build() has not run yet. */
        public boolean isStarted() {
            return progress == Progress.STARTED;
        }

        /** build() is at work (it may be reading a list over the network). */
        public boolean isRunning() {
            return progress == Progress.RUNNING;
        }

        public void cancel() {
            progress = Progress.CANCELLED;
        }

        public boolean isCancelled() {
            return progress == Progress.CANCELLED;
        }

        /**
         * Makes the playlist, expanding list entries. Returns null when cancelled or when a list
         * cannot be read.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            // build() may run again after it finished or failed; the entries stay, so it makes the
            // same playlist.
            progress = Progress.RUNNING;

            String folder = folderOf(id);
            List<AudioItem> items = new ArrayList<>();
            try {
                for (String[] entry : entries) {
                    if (isCancelled()) {
                        return null;
                    }
                    String file = (entry[0] != null ? entry[0].trim() : "");
                    if (file.length() == 0) {
                        continue;
                    }
                    AudioItem.Type type = AudioItem.Type.parse(entry[3], file);
                    if (type.isExpandable()) {
                        // Every track of an expanded list gets the entry's description; titles
                        // come from the list.
                        items.addAll(expand(folder, file, entry[2]));
                    } else {
                        items.add(new AudioItem(file, entry[1], entry[2], type));
                    }
                }
            } catch (IOException e) {
                Log.w(TAG, "Could not expand playlist " + id, e);
                // A read broken by a cancel stays CANCELLED, not FAILED.
                if (!isCancelled()) {
                    progress = Progress.FAILED;
                }
                return null;
            }
            // A cancel during the last list returns its partial text or tracks without an
            // exception, so it is caught here.
            if (isCancelled()) {
                return null;
            }

            Playlist playlist = new Playlist(id, items);
            // Without a name the part of the id after the last '/' is used.
            playlist.name = (name != null ? name : nameOf(id));
            playlist.description = description;
            playlist.author = author;
            playlist.version = version;
            playlist.language = language;
            playlist.imageUri = imageUri;
            playlist.category = category;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // shuffle() runs with no current track yet, so the whole order is random.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }

            progress = Progress.FINISHED;
            return playlist;
        }

        private List<AudioItem> expand(String folder, String file, String description)
                throws IOException {
            boolean remote = hasScheme(file);
            String text;
            if (remote) {
                text = download(file);
            } else {
                // Folder "radio" and file "list.m3u" give the asset "radio/list.m3u".
                String path = (folder != null && folder.length() > 0) ? folder + '/' + file : file;
                text = readAsset(path);
            }
            return parseM3u(text, file, remote, description);
        }

        private String readAsset(String path) throws IOException {
            Context c = (context != null ? context : appContext);
            if (c == null) {
                throw new IOException("No context to open asset " + path);
            }
            InputStream in = c.getAssets().open(path);
            try {
                return readText(in);
            } finally {
                in.close();
            }
        }

        private String download(String url) throws IOException {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                if (connection instanceof HttpURLConnection) {
                    int code = ((HttpURLConnection) connection).getResponseCode();
                    // Any status outside 200–299 fails the whole build.
                    if (code < 200 || code >= 300) {
                        throw new IOException("HTTP " + code + " for " + url);
                    }
                }
                InputStream in = connection.getInputStream();
                try {
                    return readText(in);
                } finally {
                    in.close();
                }
            } finally {
                if (connection instanceof HttpURLConnection) {
                    ((HttpURLConnection) connection).disconnect();
                }
            }
        }

        private String readText(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // A cancel stops reading and returns what has been read; callers check isCancelled().
            while (!isCancelled() && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            String text = new String(out.toByteArray(), StandardCharsets.UTF_8);
            // A UTF-8 byte order mark is dropped so the first line's "#" is seen.
            return text.startsWith("\uFEFF") ? text.substring(1) : text;
        }

        /**
         * Reads an m3u list. "#EXTINF:length,Artist - Title" names the entry after it; a negative
         * length on a URL marks a live stream. Relative entries are resolved against the list's
         * own location (for an asset list, its place in the playlist folder).
         */
        private List<AudioItem> parseM3u(String text, String listFile, boolean remote,
                                         String description) throws IOException {
            List<AudioItem> tracks = new ArrayList<>();
            String info = null;
            boolean unknownLength = false;
            // Accepts CRLF, CR or LF line ends.
            for (String raw : text.split("\r\n|\r|\n")) {
                if (isCancelled()) {
                    break;
                }
                String line = raw.trim();
                if (line.length() == 0) {
                    continue;
                }
                if (line.startsWith("#EXTINF:")) {
                    String extinf = line.substring("#EXTINF:".length());
                    int comma = extinf.indexOf(',');
                    String length = (comma >= 0 ? extinf.substring(0, comma) : extinf).trim();
                    // "#EXTINF:-1,Radio" sets unknownLength; "#EXTINF:215,A - B" does not.
                    unknownLength = length.startsWith("-");
                    info = (comma >= 0 ? extinf.substring(comma + 1).trim() : "");
                    continue;
                }
                if (line.startsWith("#")) {
                    continue;
                }

                String uri = resolve(listFile, remote, line);
                // A negative length on an asset path still gives an AUDIO track.
                AudioItem.Type type = (unknownLength && hasScheme(uri))
                        ? AudioItem.Type.STREAM : AudioItem.Type.AUDIO;
                String title = info;
                String artist = null;
                if (title == null || title.length() == 0) {
                    String path = line.replace('\\', '/');
                    // Without a title the file name is used: "music\a.mp3" gives "a.mp3".
                    title = path.substring(path.lastIndexOf('/') + 1);
                } else {
                    int dash = title.indexOf(" - ");
                    // "Artist - Title" splits into artist "Artist" and title "Title"; a leading "
                    // - " (dash at 0) is not split.
                    if (dash > 0) {
                        artist = title.substring(0, dash).trim();
                        title = title.substring(dash + 3).trim();
                    }
                }

                AudioItem track = new AudioItem(uri, title, description, type);
                track.artist = artist;
                tracks.add(track);

                // An EXTINF line names only the entry right after it.
                info = null;
                unknownLength = false;
            }
            return tracks;
        }

        private static String resolve(String listFile, boolean remote, String entry)
                throws IOException {
            if (hasScheme(entry)) {
                return entry;
            }
            if (remote) {
                return new URL(new URL(listFile), entry).toString();
            }
            String path = entry.replace('\\', '/');
            if (path.startsWith("/")) {
                // rooted at the playlist folder
                return path.substring(1);
            }
            // List "lists/a.m3u" and "b.mp3" give "lists/b.mp3"; a list with no '/' leaves the
            // entry as it is.
            return listFile.substring(0, listFile.lastIndexOf('/') + 1) + path;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files directory. Cancelling (state
     * CANCELLED) stops a read; a write, once begun, is finished.
     */
    public static class Loader {

        public enum LoadState {
            IDLE,
            READING,
            WRITING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile because a cancel may come from another thread while a read runs.
         */
        public volatile LoadState state = LoadState.IDLE;

        /** The file's last-modified time (epoch milliseconds), set by read and write. */
        public long lastModified;

        private Playlist playlist;

        private JSONObject json;

        public Loader() {
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isReading() {
            return state == LoadState.READING;
        }

        public boolean isWriting() {
            return state == LoadState.WRITING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; a file that is not a
         * playlist throws IOException, leaving the loader failed.
         */
        public void read(Context context, String fileName) throws IOException {
            // A loader cancelled beforehand reads nothing and createPlaylist returns null.
            if (isCancelled()) {
                return;
            }
            state = LoadState.READING;
            rememberContext(context);

            File file = new File(context.getFilesDir(), fileName);
            String text;
            try {
                InputStream in = new FileInputStream(file);
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while (!isCancelled() && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                    text = new String(out.toByteArray(), StandardCharsets.UTF_8);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            }
            // Set even when a cancel follows, since the file was read.
            lastModified = file.lastModified();
            // Text cut short by a cancel is never parsed.
            if (isCancelled()) {
                return;
            }

            try {
                json = new JSONObject(text);
                finish(LoadState.DONE);
            } catch (JSONException e) {
                finish(LoadState.FAILED);
                throw new IOException("Not a playlist file: " + fileName, e);
            }
        }

        /** Writes the playlist, through a temporary file so a broken write leaves the old file. */
        public void write(Context context, String fileName) throws IOException {
            // Set unconditionally, so an earlier cancel does not stop a write.
            state = LoadState.WRITING;

            File file = new File(context.getFilesDir(), fileName);
            // The temporary file sits beside the target so the rename stays within one directory.
            File temp = new File(file.getPath() + ".tmp");
            try {
                byte[] data;
                try {
                    // Needs the Loader(Playlist) constructor; the empty one leaves playlist null.
                    data = playlist.toJson().toString().getBytes(StandardCharsets.UTF_8);
                } catch (JSONException e) {
                    throw new IOException("Could not write playlist " + playlist.id, e);
                }
                OutputStream out = new FileOutputStream(temp);
                try {
                    out.write(data);
                } finally {
                    // Closed before the rename so all bytes are written.
                    out.close();
                }
                // A failed rename leaves the old file as it was.
                if (!temp.renameTo(file)) {
                    temp.delete();
                    throw new IOException("Could not replace " + file);
                }
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            }
            lastModified = file.lastModified();
            finish(LoadState.DONE);
        }

        /** The playlist that read() found, or null when nothing was read. */
        public Playlist createPlaylist(Context context) {
            rememberContext(context);
            // Each call builds a new Playlist from the same JSON.
            return json != null ? fromJson(json) : null;
        }

        private void finish(LoadState newState) {
            // CANCELLED is never overwritten.
            if (!isCancelled()) {
                state = newState;
            }
        }
    }
}
