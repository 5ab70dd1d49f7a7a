/*
 * Builds ffmpeg argument lists for the mobile-ffmpeg library to cut and re-encode audio, cut audio
 * by stream copy, or grab one scaled and cropped video frame, and reads stream details through
 * FFprobe. Each build method runs its command with the blocking FFmpeg.execute and returns that
 * call's exit code. The two audio methods first reset statistics and register, through the static
 * Config, a callback that forwards encoded time to the caller's FFmpegResponseHelper, so progress
 * goes to whichever callback was set last. cancel stops a running execution.
 */
package kr.co.galbenix.converter.helper;

import androidx.annotation.NonNull;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.FFprobe;
import com.arthenica.mobileffmpeg.MediaInformation;
import com.arthenica.mobileffmpeg.Statistics;
import com.arthenica.mobileffmpeg.StatisticsCallback;
import com.arthenica.mobileffmpeg.StreamInformation;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FFmpegHelper {

    /**
     * The first three are keys of the map returned by getMediaInfo, while the rotate key is the
     * stream metadata key that method reads.
     */
    public static final String FFMPEG_METAKEY_WIDTH = "FFMPEG_METAKEY_WIDTH";
    public static final String FFMPEG_METAKEY_HEIGHT = "FFMPEG_METAKEY_HEIGHT";
    public static final String FFMPEG_METAKEY_AUDIOCODEC = "FFMPEG_METAKEY_AUDIOCODEC";
    public static final String FFMPEG_METAKEY_ROTATE = "rotate";

    /**
     * Exit codes of FFmpeg.execute that mean a finished run and a cancelled one.
     */
    public static final int RET_SUCCESS = 0;
    public static final int RET_CANCEL = 255;

    /**
     * sample_rate and bitrate are index codes mapped below, channel 1 gives mono and any other
     * value gives stereo, and fade_in and fade_out are in seconds.
     */
    public static int getAudioByConvert(
        String from_path,
        String to_path,
        String extension,
        long start_ms,
        long end_ms,
        float volume,
        int sample_rate,
        int channel,
        int bitrate,
        float tempo,
        int fade_in,
        int fade_out,
        @NonNull FFmpegResponseHelper res
    ) {

        ArrayList<String> cmd = new ArrayList<>();
        cmd.add("-y");

        cmd.add("-ss");
        // Seconds go in as a float string, so start_ms 1500 becomes "1.5"; -ss placed before -i
        // seeks the input.
        cmd.add(String.valueOf((float) start_ms / 1000));
        cmd.add("-t");
        // With start_ms 1000 and end_ms 6000 this is 5.0, and it is reused below to place the
        // fade-out.
        float play_time = ((float) (end_ms - start_ms) / 1000);
        cmd.add(String.valueOf(play_time));

        cmd.add("-accurate_seek");
        cmd.add("-i");
        cmd.add(from_path);

        cmd.add("-filter_complex");

        // Indexes 0 to 4 map to Hz; any other value is passed through unchanged as a literal rate.
        if (sample_rate == 0) {
            sample_rate = 8000;
        } else if (sample_rate == 1) {
            sample_rate = 16000;
        } else if (sample_rate == 2) {
            sample_rate = 22050;
        } else if (sample_rate == 3) {
            sample_rate = 44100;
        } else if (sample_rate == 4) {
            sample_rate = 48000;
        }

        // The fade-out starts at play_time minus fade_out, so a 5.0 s cut with fade_out 2 gets
        // st=3.0:d=2; atempo comes after both fades.
        cmd.add("[0:a]"
            + "aformat=sample_fmts=fltp"
            + ":sample_rates=" + sample_rate
            + ":channel_layouts=" + (channel == 1 ? "mono" : "stereo")
            + ",volume=" + volume
            + ",afade=t=in:ss=0:d=" + fade_in
            + ",afade=t=out:st=" + (play_time - fade_out) + ":d=" + fade_out
            + ",atempo=" + tempo
            + "[outa]");

        cmd.add("-map");
        cmd.add("[outa]");

        // Indexes 0 to 5 set a constant bitrate and 6 to 8 set a -q:a quality whose value depends
        // on the codec; any other index adds no rate option, leaving the encoder default.
        if (bitrate == 0) {
            cmd.add("-b:a");
            cmd.add("32k");
        } else if (bitrate == 1) {
            cmd.add("-b:a");
            cmd.add("64k");
        } else if (bitrate == 2) {
            cmd.add("-b:a");
            cmd.add("128k");
        } else if (bitrate == 3) {
            cmd.add("-b:a");
            cmd.add("192k");
        } else if (bitrate == 4) {
            cmd.add("-b:a");
            cmd.add("256k");
        } else if (bitrate == 5) {
            cmd.add("-b:a");
            cmd.add("320k");
        } else if (bitrate == 6) {
            cmd.add("-q:a");
            if (extension.equalsIgnoreCase("mp3")) {
                cmd.add("5");
            } else {
                cmd.add("1.3");
            }
        } else if (bitrate == 7) {
            cmd.add("-q:a");
            cmd.add("2");
        } else if (bitrate == 8) {
            cmd.add("-q:a");
            if (extension.equalsIgnoreCase("mp3")) {
                cmd.add("0");
            } else {
                cmd.add("2.6");
            }
        }

        cmd.add("-acodec");
        // Only an mp3 extension, matched case-insensitively, selects libmp3lame; every other
        // extension gets aac.
        if (extension.equalsIgnoreCase("mp3")) {
            cmd.add("libmp3lame");
        } else {
            cmd.add("aac");
        }

        cmd.add(to_path);

        // Resetting keeps figures from an earlier run out of this run's progress reports.
        Config.resetStatistics();
        Config.enableStatisticsCallback(new StatisticsCallback() {
            @Override
            public void apply(Statistics statistics) {
                res.onProgress(statistics.getTime());
            }
        });

        Logger.i("[COMMAND] " + cmd.toString());
        return FFmpeg.execute(cmd.toArray(new String[cmd.size()]));
    }

    /**
     * Cuts the same time range as getAudioByConvert but drops video and copies the audio stream
     * without re-encoding, so to_path must use a container that can hold the source codec.
     */
    public static int getAudioByCopy(
        String from_path,
        String to_path,
        long start_ms,
        long end_ms,
        @NonNull FFmpegResponseHelper res
    ) {

        ArrayList<String> cmd = new ArrayList<>();
        cmd.add("-y");

        cmd.add("-ss");
        cmd.add(String.valueOf((float) start_ms / 1000));
        cmd.add("-t");
        cmd.add(String.valueOf((float) (end_ms - start_ms) / 1000));
        cmd.add("-accurate_seek");

        cmd.add("-i");
        cmd.add(from_path);

        cmd.add("-vn");
        cmd.add("-acodec");
        cmd.add("copy");

        cmd.add(to_path);

        Config.resetStatistics();
        Config.enableStatisticsCallback(new StatisticsCallback() {
            @Override
            public void apply(Statistics statistics) {
                res.onProgress(statistics.getTime());
            }
        });

        Logger.i("[COMMAND] " + cmd.toString());
        return FFmpeg.execute(cmd.toArray(new String[cmd.size()]));
    }

    /**
     * Stops the execution currently running inside FFmpeg.execute.
     */
    public static void cancel() {
        FFmpeg.cancel();
    }

    /**
     * Replaces the progress callback that the audio methods register.
     */
    public static void setStatisticsCallback(StatisticsCallback callback) {
        Config.enableStatisticsCallback(callback);
    }

    /**
     * Returns an empty map when the probe yields nothing; if several streams share a type, the
     * last one wins.
     */
    public static HashMap<String, String> getMediaInfo(String input_file) {
        HashMap<String, String> media_info = new HashMap<>();

        MediaInformation mi = FFprobe.getMediaInformation(input_file);
        if (mi != null) {
            List<StreamInformation> streamInformationList = mi.getStreams();
            if (streamInformationList != null && streamInformationList.size() > 0) {
                for (int i = 0, size = streamInformationList.size(); i < size; i++) {
                    StreamInformation si = streamInformationList.get(i);

                    if (si != null) {
                        String stream_type = si.getType();

                        if (stream_type != null) {
                            if (stream_type.equalsIgnoreCase("video")) {
                                // rotated video: swap width and height
                                String sRotate = si.getMetadata(FFMPEG_METAKEY_ROTATE);
                                // A 1920x1080 stream tagged rotate 90 is stored as width 1080 and
                                // height 1920, giving the displayed size.
                                if (sRotate != null &&
                                    (sRotate.equalsIgnoreCase("90") || sRotate.equalsIgnoreCase("270"))) {
                                    media_info.put(FFMPEG_METAKEY_WIDTH, String.valueOf(si.getHeight()));
                                    media_info.put(FFMPEG_METAKEY_HEIGHT, String.valueOf(si.getWidth()));
                                } else {
                                    media_info.put(FFMPEG_METAKEY_WIDTH, String.valueOf(si.getWidth()));
                                    media_info.put(FFMPEG_METAKEY_HEIGHT, String.valueOf(si.getHeight()));
                                }
                            } else if (stream_type.equalsIgnoreCase("audio")) {
                                String sCodec = si.getCodec().trim();
                                media_info.put(FFMPEG_METAKEY_AUDIOCODEC, sCodec);
                            }
                        }
                    }
                }
            }
        }

        return media_info;
    }

    /**
     * Seeks to half of start_ms, so start_ms 10000 takes the frame near 5.0 s; no progress
     * callback is set here.
     */
    public static int getThumbnail(String from_path, String to_path, long start_ms, int width, int height) {
        ArrayList<String> cmd = new ArrayList<>();

        cmd.add("-ss");
        cmd.add(String.valueOf((float) start_ms / 1000 / 2));
        cmd.add("-i");
        cmd.add(from_path);

        cmd.add("-vframes");
        cmd.add("1");

        cmd.add("-filter_complex");
        // With width and height both 200, a 1920x1080 frame is scaled to about 356x200, keeping
        // its aspect ratio, and then cropped to 200x200 from the center.
        cmd.add("scale=-1:" + height + ",crop=" + width + ":" + height);

        cmd.add(to_path);

        Logger.i("[COMMAND] " + cmd.toString());
        return FFmpeg.execute(cmd.toArray(new String[cmd.size()]));
    }

}
