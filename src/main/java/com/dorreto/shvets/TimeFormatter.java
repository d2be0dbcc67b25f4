package com.dorreto.shvets;

import java.util.Locale;

/**
 * Formats playback times for the player's time labels.
 */
public class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on. Negative times show as "0:00".
     */
    public static String formatTime(int milliseconds) {
        // Truncates to whole seconds: 3725999 ms gives 3725 s, shown as "1:02:05"; 59999 ms shows
        // "0:59".
        int totalSeconds = Math.max(milliseconds, 0) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;

        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
