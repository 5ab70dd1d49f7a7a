// Stand-in for mobile-ffmpeg (not served by any registry here): see README, "Stand-ins".
package com.arthenica.mobileffmpeg;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Runs the machine's ffprobe (Debian's) on one file.
 */
public class FFprobe {

    /**
     * Null when ffprobe cannot read the file.
     */
    public static MediaInformation getMediaInformation(String path) {
        // Runs ffprobe as an outside process, where mobile-ffmpeg runs its bundled copy inside the
        // app; a nonzero exit or any exception gives null.
        try {
            Process process = new ProcessBuilder("ffprobe", "-v", "quiet", "-print_format", "json", "-show_format", "-show_streams", path)
                    .redirectInput(new File("/dev/null"))
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(out);
            }
            if (process.waitFor() != 0) {
                return null;
            }
            return new MediaInformation(new JSONObject(out.toString(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }
}
