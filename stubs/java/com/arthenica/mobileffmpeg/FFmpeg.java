// Stand-in for mobile-ffmpeg (not served by any registry here): see README, "Stand-ins".
package com.arthenica.mobileffmpeg;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the machine's ffmpeg (Debian's) with exactly the given arguments, one command at a time,
 * and reports the encoded time read from its progress lines to the statistics callback.
 */
public class FFmpeg {
    public static final int RETURN_CODE_CANCEL = 255;

    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    private static volatile Process running;
    private static volatile boolean cancelled;

    /**
     * Blocks until ffmpeg ends and returns its exit code; 255 when cancel() stopped it.
     */
    public static int execute(String[] arguments) {
        List<String> command = new ArrayList<>();
        // Unlike mobile-ffmpeg, which runs its bundled native library inside the app, this stub
        // starts the ffmpeg program found on the machine's path.
        command.add("ffmpeg");
        command.addAll(Arrays.asList(arguments));
        synchronized (FFmpeg.class) {
            cancelled = false;
            try {
                running = new ProcessBuilder(command)
                        .redirectInput(new File("/dev/null"))
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .start();
            } catch (IOException e) {
                return 1;
            }
        }
        Process process = running;
        try (BufferedReader err = new BufferedReader(new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8))) {
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = err.read()) != -1) {
                if (c == '\r' || c == '\n') {
                    report(line);
                    line.setLength(0);
                } else {
                    line.append((char) c);
                }
            }
            report(line);
            int code = process.waitFor();
            return cancelled ? RETURN_CODE_CANCEL : code;
        } catch (IOException | InterruptedException e) {
            return cancelled ? RETURN_CODE_CANCEL : 1;
        } finally {
            running = null;
        }
    }

    /**
     * Stops the running command, if any; its execute call then returns 255.
     */
    public static void cancel() {
        synchronized (FFmpeg.class) {
            Process process = running;
            if (process != null) {
                cancelled = true;
                process.destroy();
            }
        }
    }

    private static void report(CharSequence line) {
        Matcher m = TIME.matcher(line);
        if (m.find()) {
            double seconds = Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60 + Double.parseDouble(m.group(3));
            // Only the encoded time is passed on, whereas mobile-ffmpeg's statistics also carry
            // frame, size, bitrate and speed.
            Config.report(new Statistics((int) Math.round(seconds * 1000)));
        }
    }
}
