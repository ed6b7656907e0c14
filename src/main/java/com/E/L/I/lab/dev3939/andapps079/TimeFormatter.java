package com.E.L.I.lab.dev3939.andapps079;

import java.util.Locale;

/** Formats a playback position. */
public class TimeFormatter {

    /** Milliseconds as m:ss, or h:mm:ss from an hour on. */
    public static String format(int millis) {
        int seconds = Math.max(0, millis) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
