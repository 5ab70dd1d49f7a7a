// Stand-in for mobile-ffmpeg (not served by any registry here): see README, "Stand-ins".
package com.arthenica.mobileffmpeg;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What ffprobe reports of one file: its streams and its duration.
 */
public class MediaInformation {
    private final JSONObject json;

    public MediaInformation(JSONObject json) {
        this.json = json;
    }

    public List<StreamInformation> getStreams() {
        List<StreamInformation> list = new ArrayList<>();
        JSONArray streams = json.optJSONArray("streams");
        for (int i = 0; streams != null && i < streams.length(); i++) {
            list.add(new StreamInformation(streams.optJSONObject(i)));
        }
        return list;
    }

    /**
     * In milliseconds; 0 when ffprobe gives none.
     */
    public long getDuration() {
        JSONObject format = json.optJSONObject("format");
        return format == null ? 0 : Math.round(format.optDouble("duration", 0) * 1000);
    }
}
