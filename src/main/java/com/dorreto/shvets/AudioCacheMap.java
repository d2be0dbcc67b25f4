package com.dorreto.shvets;

import android.os.Environment;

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
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's entries, one CacheItem per track key (its source uri). Setters create the
 * entry they need. A cache file holds the map as JSON. The methods are synchronized, as the
 * screens' sync tasks use the map from a worker thread.
 */
public class AudioCacheMap {

    public interface ChangeListener {
        void onFileDeleted(String key, String path, boolean ok);
    }

    /**
     * This is one shared instance with no change listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // reads and writes of cache files are serialised on this lock
    static final Object FILE_LOCK = new Object();

    public volatile CacheEventListener.StatusListener statusListener;
    public volatile ChangeListener changeListener;

    /**
     * Insertion order is kept, so writeTo saves entries in first-added order and readFrom restores
     * that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(ChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * Callers already hold the map's lock. The first use of a key creates an empty entry for it.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public synchronized void setPlaybackPosition(String key, int position) {
        obtain(key).position = position;
    }

    /**
     * The status listener hears of a change only, outside the lock.
     */
    public void setStatus(String key, CacheItem.Status status) {
        boolean changed;

        synchronized (this) {
            CacheItem item = obtain(key);
            // Setting the same status again does not notify.
            changed = (item.status != status);
            item.status = status;
        }

        // The volatile field is read once, so the null check and the call see the same listener.
        CacheEventListener.StatusListener listener = statusListener;
        if (changed && (listener != null)) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setCached(String key, boolean cached) {
        obtain(key).cached = cached;
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).path = path;
    }

    // the download of the key has finished
    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return (item != null) && (item.status == CacheItem.Status.DOWNLOADED);
    }

    // the key's file is recorded as being in the cache
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.cached;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The stored entry itself is returned. A missing key gives CacheItem.empty().
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized String getCachePath(String key) {
        CacheItem item = items.get(key);
        // A missing key gives "", never null.
        return (item != null) ? item.path : "";
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.status : CacheItem.Status.NONE;
    }

    /**
     * The app's folder on external storage, as Context.getExternalFilesDir("audio_cache") names
     * it, so the cache needs no storage permission.
     */
    public String getDirectory() {
        // For example, package com.dorreto.shvets gives <external
        // storage>/Android/data/com.dorreto.shvets/files/audio_cache.
        File directory = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache");
        return directory.getAbsolutePath();
    }

    /**
     * A file in the cache directory named by the key's MD5, with the extension of the key's last
     * path segment when it has a short one.
     */
    public String createPath(String key) {
        String name;

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // The 16-byte digest of the key's UTF-8 bytes becomes a 32-character hex name.
            byte[] hash = digest.digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : hash) {
                // The mask maps each byte to 0..255, so each byte gives exactly two hex digits;
                // for example, -1 gives "ff".
                builder.append(String.format("%02x", b & 0xff));
            }
            name = builder.toString();
        }
        catch (NoSuchAlgorithmException e) {
            // Without MD5, the name is the key's hashCode in hex, up to 8 characters.
            name = Integer.toHexString(key.hashCode());
        }

        String segment = key;
        int end = segment.length();
        int query = segment.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = segment.indexOf('#');
        // A '#' moves the end only if it comes before the '?'.
        if ((fragment >= 0) && (fragment < end)) {
            end = fragment;
        }
        // If there is no '/', lastIndexOf gives -1 and the segment starts at 0. An empty key gives
        // an empty segment and no extension.
        segment = segment.substring(segment.lastIndexOf('/', end - 1) + 1, end);
        int dot = segment.lastIndexOf('.');
        if (dot >= 0) {
            String extension = segment.substring(dot + 1);
            // The extension must be 1 to 5 letters or digits, so "a.backup1" and "a." add none.
            if (extension.matches("[A-Za-z0-9]{1,5}")) {
                name = name + "." + extension.toLowerCase();
            }
        }

        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * Brings the other map's entries in. An entry only there is copied. Where both hold a key,
     * the other (the live) entry replaces this one, unless only this one is cached. When both are
     * cached under different paths, the other one is kept if its file exists, and then the file of
     * this one is deleted, reported through changeListener.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map's entries are copied under its own lock, and that lock is released before
        // this one is taken, so the two locks are never held together.
        List<CacheItem> theirs = new ArrayList<CacheItem>();
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                theirs.add(new CacheItem(item));
            }
        }

        final List<String[]> dropped = new ArrayList<String[]>();

        synchronized (this) {
            for (CacheItem item : theirs) {
                CacheItem mine = items.get(item.fileName);
                // Their entry is taken when there is no entry here, when this entry is not cached,
                // or when both are cached at the same path.
                if ((mine == null) || !mine.cached || (item.cached && item.path.equals(mine.path))) {
                    items.put(item.fileName, item);
                }
                else if (item.cached) {
                    // When both are cached at different paths, their entry is taken only if its
                    // file exists; otherwise this entry stays.
                    if (new File(item.path).exists()) {
                        items.put(item.fileName, item);
                        // The replaced entry's file is deleted later, outside the lock.
                        dropped.add(new String[] { item.fileName, mine.path });
                    }
                }
            }
        }

        for (final String[] entry : dropped) {
            // A file already gone is neither deleted nor reported.
            if (new File(entry[1]).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onResult(boolean success) {
                        // The listener is read when the delete finishes, so whichever listener is
                        // set then hears of it.
                        ChangeListener listener = changeListener;
                        if (listener != null) {
                            listener.onFileDeleted(entry[0], entry[1], success);
                        }
                    }
                }).execute(entry[1]);
            }
        }
    }

    //
    // cache file
    //

    /**
     * Reads a map written by writeTo. Its listeners are left unset.
     */
    static AudioCacheMap readFrom(File file) throws IOException, JSONException {
        String text;

        // FILE_LOCK is held only while the file is read; the parse runs outside it.
        synchronized (FILE_LOCK) {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, count);
                }
                text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            }
            finally {
                in.close();
            }
        }

        AudioCacheMap map = new AudioCacheMap(null);
        // A missing "items" array or a missing fileName throws JSONException. The other fields
        // fall back to defaults.
        JSONArray array = new JSONObject(text).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem(object.getString("fileName"));
            item.cached = object.optBoolean("cached", false);
            // An unknown status name throws IllegalArgumentException.
            item.status = CacheItem.Status.valueOf(object.optString("status", CacheItem.Status.NONE.name()));
            item.path = object.optString("path", "");
            item.progress = object.optInt("progress", 0);
            item.position = object.optInt("position", 0);
            // With a duplicate fileName, the later entry replaces the earlier one but keeps the
            // earlier one's place in the order.
            map.items.put(item.fileName, item);
        }

        return map;
    }

    /**
     * Writes the map as JSON to a temporary file next to the target, then renames it over the
     * target, so a failed write leaves the old file whole.
     */
    void writeTo(File file) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // The JSON is built under the map's lock and written under FILE_LOCK, so the two locks are
        // never nested.
        synchronized (this) {
            for (CacheItem item : items.values()) {
                JSONObject object = new JSONObject();
                object.put("fileName", item.fileName);
                object.put("cached", item.cached);
                object.put("status", item.status.name());
                object.put("path", item.path);
                object.put("progress", item.progress);
                object.put("position", item.position);
                array.put(object);
            }
        }
        JSONObject root = new JSONObject();
        root.put("items", array);
        byte[] data = root.toString().getBytes(StandardCharsets.UTF_8);

        synchronized (FILE_LOCK) {
            // For example, "cache.json" is written first as "cache.json.tmp".
            File temp = new File(file.getPath() + ".tmp");
            OutputStream out = new FileOutputStream(temp);
            try {
                out.write(data);
                out.flush();
            }
            finally {
                out.close();
            }
            // If the rename fails, the temporary file is removed and the target is left as it was.
            if (!temp.renameTo(file)) {
                temp.delete();
                throw new IOException("Unable to write " + file.getPath());
            }
        }
    }
}
