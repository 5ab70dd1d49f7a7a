/*
 * Holds app-wide constants: broadcast action and intent extra key strings, folder paths on shared
 * external storage, request codes, thumbnail size, notification ids and the runtime permission
 * list. Each action and key string equals its own field name. The paths are chained off one
 * another, so changing CONVERTER_DEFAULT_DIR moves the audio and thumbnail folders with it.
 */
package kr.co.galbenix.converter.config;

import android.Manifest;
import android.os.Environment;

public class Constants
{
	public static final String ACTION_CONVERTING_START = "ACTION_CONVERTING_START";
	public static final String ACTION_CONVERTING_CANCEL = "ACTION_CONVERTING_CANCEL";
	public static final String ACTION_CONVERTING_ING = "ACTION_CONVERTING_ING";
	public static final String ACTION_CONVERTING_ACTIVITY_FINISH = "ACTION_CONVERTING_ACTIVITY_FINISH";
	public static final String ACTION_OUTPUT_ACTIVITY_FINISH = "ACTION_OUTPUT_ACTIVITY_FINISH";

	public static final String KEYS_INTENT_PARCELABLE = "KEYS_INTENT_PARCELABLE";
	public static final String KEYS_INTENT_PARCELABLE_ARRAY = "KEYS_INTENT_PARCELABLE_ARRAY";
	public static final String KEYS_INTENT_FOLDER_PATH = "KEYS_INTENT_FOLDER_PATH";

	public static final String KEYS_INTENT_BUNDLE = "KEYS_INTENT_BUNDLE";
	public static final String KEYS_INTENT_IMAGE_PATH = "KEYS_INTENT_IMAGE_PATH";
	public static final String KEYS_INTENT_VIDEO_PATH = "KEYS_INTENT_VIDEO_PATH";
	public static final String KEYS_INTENT_VIDEO_WIDTH = "KEYS_INTENT_VIDEO_WIDTH";
	public static final String KEYS_INTENT_VIDEO_HEIGHT = "KEYS_INTENT_VIDEO_HEIGHT";
	public static final String KEYS_INTENT_RUN_TYPE = "KEYS_INTENT_RUN_TYPE";
	public static final String KEYS_INTENT_AUDIO_CODEC = "KEYS_INTENT_AUDIO_CODEC";

	/**
	 * Resolved once when the class first loads, and every path below is built by appending to it;
	 * for example, OUTPUT_AUDIO_DIR is SDCARD_PATH followed by /Converter/Audio.
	 */
	public static final String SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	public static final String SYSTEM_DOWNLOAD_PATH = SDCARD_PATH + "/Download";
	public static final String CONVERTER_DEFAULT_DIR = SDCARD_PATH + "/Converter";
	public static final String OUTPUT_AUDIO_DIR = CONVERTER_DEFAULT_DIR + "/Audio";
	/**
	 * Dot-prefixed folder names are hidden by the usual Unix naming convention.
	 */
	public static final String THUMBNAIL_DEFAULT_DIR = CONVERTER_DEFAULT_DIR + "/.THUMB";
	public static final String THUMBNAIL_TRAILER_DIR = THUMBNAIL_DEFAULT_DIR + "/.TRAILER";

	/**
	 * Request codes must stay distinct from each other so result callbacks can tell them apart.
	 */
	public static final int PICK_COVERIMAGE = 0x60;
	public static final int REQUEST_REQUIRED_PERMISSIONS = 400;

	public static final String PRIVACY_POLICY_URL = "https://privacy.example/privacy_policy.html";

	public static final int SIZE_THUMBNAIL = 160;

	/**
	 * Each notification id is distinct, so posting one does not replace another.
	 */
	public static final int DEFAULT_NOTIFICATION_ONGOING_ID = 3561;		// 기본 노티피케이션
	public static final int NOTIFICATION_PROGRESS_ONGOING_ID = 3562;	// 프로그레스 노티피케이션
	public static final int NOTIFICATION_CONVERTING_RESULT_ID = 3569;	// 컨버팅 결과 노티피케이션

	/**
	 * The storage read and write permissions are grouped so they can be requested together.
	 */
	public final static String[] REQUIRED_PERMISSIONS = {  Manifest.permission.READ_EXTERNAL_STORAGE,
														   Manifest.permission.WRITE_EXTERNAL_STORAGE
														};
}
