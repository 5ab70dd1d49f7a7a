/*
 * Reads and writes two settings in one private SharedPreferences file named SYSTEM_PREFS: the
 * theme int and a long stored under PREF_SHOW_AD_VIDEO_TIME. Each setter commits at once.
 */
package kr.co.galbenix.converter.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class Prefs
{

	public static final String PREF_GENERAL_SET_THEME = "PREF_GENERAL_SET_THEME";
	public static final String PREF_SHOW_AD_VIDEO_TIME = "PREF_SHOW_AD_VIDEO_TIME";

	public static SharedPreferences get(Context context)
	{
		return context.getSharedPreferences("SYSTEM_PREFS", Context.MODE_PRIVATE);
	}

	public static int getTheme(Context context)
	{
		// The default depends on the OS: 2 above Android 9 (API 28), and 0 at or below it. A
		// stored value always takes precedence.
		int default_value = Build.VERSION.SDK_INT > Build.VERSION_CODES.P ? 2 : 0;
		return get(context).getInt(PREF_GENERAL_SET_THEME, default_value);
	}

	public static long getShowAdVideoTime(Context context)
	{
		return get(context).getLong(PREF_SHOW_AD_VIDEO_TIME, 0);
	}

	public static void setTheme(Context context, int theme)
	{
		SharedPreferences.Editor editor = get(context).edit();
		editor.putInt(PREF_GENERAL_SET_THEME, theme);
		// commit writes synchronously on the calling thread.
		editor.commit();
	}

	public static void setShowAdVideoTime(Context context, long time)
	{
		SharedPreferences.Editor editor = get(context).edit();
		editor.putLong(PREF_SHOW_AD_VIDEO_TIME, time);
		editor.commit();
	}
}
