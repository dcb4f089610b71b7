package com.h264.drone.adapter;

import java.util.Locale;

/**
 * A span of milliseconds shown as HH:MM:SS.
 */
public class Times {
    private long ms = 0;

    public Times(long ms) {
        this.ms = ms;
    }

    public String getTime() {
        long s = ms / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }
}
