/*
 * Reads and writes single int and string values in an app-private SharedPreferences file, or
 * returns the file itself. Each method opens the file named by its last argument and falls back to
 * "config" when that argument is null, so every caller passing null shares one file.
 */
package game;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreference工具类
 */
public class PreferenceUtils {

	public static int getSharedInt(Context ctx, String key, int defValue, String name) {
		SharedPreferences preferences = ctx.getSharedPreferences(name == null ? "config" : name, Context.MODE_PRIVATE);
		return preferences.getInt(key, defValue);
	}

	public static SharedPreferences getSharedPreferences(Context ctx, String name) {
		SharedPreferences preferences = ctx.getSharedPreferences(name == null ? "config" : name, Context.MODE_PRIVATE);
		return preferences;
	}

	public static String getSharedString(Context ctx, String key, String defValue, String name) {
		SharedPreferences preferences = ctx.getSharedPreferences(name == null ? "config" : name, Context.MODE_PRIVATE);
		return preferences.getString(key, defValue);
	}

	/**
	 * commit writes synchronously and returns whether the change reached storage, and that result
	 * is what the caller gets back.
	 */
	public static boolean putSharedInt(Context ctx, String key, int value, String name) {
		SharedPreferences preferences = ctx.getSharedPreferences(name == null ? "config" : name, Context.MODE_PRIVATE);
		return preferences.edit().putInt(key, value).commit();
	}

	public static boolean putSharedString(Context ctx, String key, String value, String name) {
		SharedPreferences preferences = ctx.getSharedPreferences(name == null ? "config" : name, Context.MODE_PRIVATE);
		return preferences.edit().putString(key, value).commit();
	}

	/**
	 * Unlike the put methods, this drops the commit result, so the caller cannot tell whether the
	 * removal was stored.
	 */
	public static void removeSharedPreference(Context ctx, String key, String name) {
		SharedPreferences preferences = ctx.getSharedPreferences(name == null ? "config" : name, Context.MODE_PRIVATE);
		preferences.edit().remove(key).commit();
	}
}
