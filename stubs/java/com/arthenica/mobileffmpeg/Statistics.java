// Stand-in for mobile-ffmpeg (not served by any registry here): see README, "Stand-ins".
package com.arthenica.mobileffmpeg;

/**
 * One progress report of a running command: how much output time is encoded, in milliseconds.
 */
public class Statistics {
    /**
     * Only the time is kept here; mobile-ffmpeg's Statistics also reports frame number, fps, size,
     * bitrate and speed.
     */
    private final int time;

    public Statistics(int time) {
        this.time = time;
    }

    public int getTime() {
        return time;
    }
}
