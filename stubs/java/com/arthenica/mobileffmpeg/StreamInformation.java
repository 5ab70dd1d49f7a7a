// Stand-in for mobile-ffmpeg (not served by any registry here): see README, "Stand-ins".
package com.arthenica.mobileffmpeg;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One stream as ffprobe reports it.
 */
public class StreamInformation {
    private final JSONObject stream;

    public StreamInformation(JSONObject stream) {
        this.stream = stream;
    }

    /**
     * "video", "audio", ...
     */
    public String getType() {
        return stream.optString("codec_type", null);
    }

    public String getCodec() {
        return stream.optString("codec_name", null);
    }

    public Long getWidth() {
        return stream.has("width") ? stream.optLong("width") : null;
    }

    public Long getHeight() {
        return stream.has("height") ? stream.optLong("height") : null;
    }

    /**
     * A tag of the stream. "rotate" also comes from the display matrix, which ffprobe 5 reports
     * instead of the tag, as degrees clockwise (0, 90, 180 or 270).
     */
    public String getMetadata(String key) {
        JSONObject tags = stream.optJSONObject("tags");
        if (tags != null && tags.has(key)) {
            return tags.optString(key);
        }
        JSONArray sideData = stream.optJSONArray("side_data_list");
        if ("rotate".equals(key) && sideData != null) {
            for (int i = 0; i < sideData.length(); i++) {
                JSONObject item = sideData.optJSONObject(i);
                if (item != null && item.has("rotation")) {
                    // Mobile-ffmpeg reads only the tags. Here a display matrix rotation of -90
                    // gives "90" and one of 90 gives "270".
                    return String.valueOf(((-item.optInt("rotation")) % 360 + 360) % 360);
                }
            }
        }
        return null;
    }
}
