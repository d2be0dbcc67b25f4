package com.dorreto.shvets;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * One track of a playlist. An asset track's uri is a path relative to its playlist's folder; other
 * tracks carry a full URL.
 */
public class AudioItem implements Parcelable {

    /** What kind of entry a track is; a playlist entry expands into the tracks it lists. */
    public enum Type {
        AUDIO,
        STREAM,
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        public boolean isExpandable() {
            return this == PLAYLIST;
        }

        /**
         * Reads a type name as written in the track types arrays ("audio", "stream", "playlist",
         * any case). A blank name is taken from the file: an .m3u file is a playlist, anything
         * else plain audio.
         */
        public static Type parse(String name, String file) {
            // A name that is not a Type gives AUDIO rather than an exception.
            if (name != null && name.trim().length() > 0) {
                try {
                    return valueOf(name.trim().toUpperCase(Locale.US));
                } catch (IllegalArgumentException e) {
                    return AUDIO;
                }
            }
            // Example: " Mix.M3U " is a playlist, "mix.mp3" is plain audio.
            if (file != null && file.trim().toLowerCase(Locale.US).endsWith(".m3u")) {
                return PLAYLIST;
            }
            return AUDIO;
        }
    }

    private static final Pattern SCHEME = Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]*:");

    /**
     * One shared instance with public fields, so a change to it is seen by every caller of
     * empty().
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.AUDIO);

    public String title;
    public String uri;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // type is never null, so isDownloadable and toJson can use it without a check.
        this.type = (type != null ? type : Type.AUDIO);
    }

    /** The shared item that stands for "no track". */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True for two items that are the same track, or both null. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        // A null item is never the same as a non-null one.
        return a != null && a.isSameTrack(b);
    }

    /** Same uri and same title. */
    public boolean isSameTrack(AudioItem other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        // Description, artist, album, year and type do not count.
        return equal(uri, other.uri) && equal(title, other.title);
    }

    /** A track inside the app's assets: its uri has no scheme and is not an absolute path. */
    public boolean isAsset() {
        return uri != null && uri.length() > 0
                && !SCHEME.matcher(uri).find() && !uri.startsWith("/");
    }

    /** A web address that someone else can open, so it is worth adding to shared text. */
    public boolean hasShareUri() {
        if (uri == null) {
            return false;
        }
        String lower = uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** A remote file (not a live stream) that the cache can download. */
    public boolean isDownloadable() {
        return hasShareUri() && !type.isLiveStream();
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uri", uri);
        json.put("title", title);
        json.put("description", description);
        json.put("artist", artist);
        json.put("album", album);
        json.put("year", year);
        // Written in lower case, which Type.parse reads back.
        json.put("type", type.name().toLowerCase(Locale.US));
        return json;
    }

    static AudioItem fromJson(JSONObject json) {
        String uri = text(json, "uri");
        AudioItem item = new AudioItem(uri, text(json, "title"), text(json, "description"),
                Type.parse(text(json, "type"), uri));
        item.artist = text(json, "artist");
        item.album = text(json, "album");
        item.year = text(json, "year");
        return item;
    }

    /** The string under key, or "" when it is missing or JSON null. */
    private static String text(JSONObject json, String key) {
        // isNull comes first so that a JSON null reads as "" rather than as the text optString
        // makes of the null value.
        return json.isNull(key) ? "" : json.optString(key, "");
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The field order here must match createFromParcel. The type goes as its enum name so
        // valueOf can read it back.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {

        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            // Type.AUDIO only fills the constructor argument; the real type is read last, after
            // year.
            AudioItem item = new AudioItem(uri, title, description, Type.AUDIO);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
