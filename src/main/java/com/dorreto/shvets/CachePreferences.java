package com.dorreto.shvets;

import android.os.Environment;

/**
 * When the audio cache may be used: the cache lives on external storage, so it needs that storage
 * mounted, and queued downloads also need free space on it.
 */
public final class CachePreferences {

    // free space that queued downloads leave on the cache volume
    static final long MIN_FREE_SPACE = 50L * 1024L * 1024L;

    /**
     * Only static checks; never instantiated.
     */
    private CachePreferences() {
    }

    public static boolean isCacheEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isQueueEnabled() {
        // MIN_FREE_SPACE is 50 × 1024 × 1024 = 52,428,800 bytes, measured on the external storage
        // root.
        return isCacheEnabled()
                && (Environment.getExternalStorageDirectory().getUsableSpace() >= MIN_FREE_SPACE);
    }
}
