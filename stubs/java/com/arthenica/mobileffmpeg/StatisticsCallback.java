// Stand-in for mobile-ffmpeg (not served by any registry here): see README, "Stand-ins".
package com.arthenica.mobileffmpeg;

/**
 * Receives the statistics of the running FFmpeg command.
 */
public interface StatisticsCallback {
    void apply(Statistics statistics);
}
