// Stand-in for mobile-ffmpeg (not served by any registry here): see README, "Stand-ins".
package com.arthenica.mobileffmpeg;

/**
 * Global settings of the FFmpeg stand-in: the statistics callback.
 */
public class Config {
    static volatile StatisticsCallback statisticsCallback;

    /**
     * A null callback turns the reports off.
     */
    public static void enableStatisticsCallback(StatisticsCallback callback) {
        statisticsCallback = callback;
    }

    /**
     * Each run reports from its own start, so nothing is kept between runs to reset.
     */
    public static void resetStatistics() {
    }

    /**
     * Unlike mobile-ffmpeg, this stub keeps no last statistics; it only forwards each report to
     * the callback.
     */
    static void report(Statistics statistics) {
        StatisticsCallback callback = statisticsCallback;
        if (callback != null) {
            callback.apply(statistics);
        }
    }
}
