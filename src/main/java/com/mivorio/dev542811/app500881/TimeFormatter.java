/*
 * Turns durations into clock strings and byte counts into short, localized sizes for progress
 * display. Every method is stateless.
 */
package com.mivorio.dev542811.app500881;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats playing times ("m:ss" or "h:mm:ss") and download sizes for the podcast screens.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** A time in milliseconds. */
    public static String formatMillis(int millis) {
        // Integer division drops the remainder, so 1999 ms shows as 0:01.
        return formatSeconds(millis / 1000);
    }

    /** A time in seconds. */
    public static String formatSeconds(int seconds) {
        if (seconds < 0) {
            // A negative input shows as 0:00 instead of a minus sign.
            seconds = 0;
        }
        int hours = seconds / 3600;
        // For example, 3725 s gives 1 hour, 2 minutes and 5 seconds, shown as 1:02:05, while 125 s
        // gives 2:05.
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /** "x of y" with both sizes in readable units; format takes two strings. */
    public static String formatByteProgress(Context context, long doneBytes, long totalBytes, String format) {
        // Formatter.formatShortFileSize picks the units and follows the context's locale.
        return String.format(format, Formatter.formatShortFileSize(context, doneBytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    /** One size in readable units; format takes one string. */
    public static String formatByteCount(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /** A byte count in kilobytes, so that it fits a ProgressBar's int range. */
    public static int toProgressUnits(long bytes) {
        // For example, 5,242,880 bytes gives 5120, and the result fits an int for any count below
        // 2^41 bytes.
        return (int) (bytes / 1024);
    }
}
