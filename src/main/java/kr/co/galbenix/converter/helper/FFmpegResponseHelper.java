package kr.co.galbenix.converter.helper;

/**
 * ffmpeg 컨트롤하기 위한 콜백 핼퍼
 */
public class FFmpegResponseHelper {

    /**
     * Does nothing by default; override it to receive progress time.
     */
    public void onProgress(int currentTime) {
    }
}
