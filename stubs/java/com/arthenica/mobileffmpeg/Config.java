// Stand-in for mobile-ffmpeg (not served by any registry here): see README, "Stand-ins".
package com.arthenica.mobileffmpeg;

/**
 * Global settings of the FFmpeg stand-in: the statistics callback and the last statistics seen.
 */
public class Config {
    static volatile StatisticsCallback statisticsCallback;
    static volatile Statistics lastStatistics;

    /**
     * A null callback turns the reports off.
     */
    public static void enableStatisticsCallback(StatisticsCallback callback) {
        statisticsCallback = callback;
    }

    public static void resetStatistics() {
        lastStatistics = null;
    }

    static void report(Statistics statistics) {
        lastStatistics = statistics;
        StatisticsCallback callback = statisticsCallback;
        if (callback != null) {
            callback.apply(statistics);
        }
    }
}
