/*
 * Wraps the app's default SharedPreferences in typed reads and writes, keyed by the constants
 * below. Each call fetches the preferences anew from the given Context. Each write changes a
 * single key and uses apply, which returns before the change reaches disk. Reads take a caller's
 * default, except the two-argument string read, which falls back to null.
 */
package de.galvelio.shoppinglist;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the default shared preferences, the same ones the settings screen uses.
 */
public class PrefHelper {
	/**
	 * Reuses MainList's key, so MainList and the code reading through this helper use the same
	 * stored entry.
	 */
	public static final String PREF_LAST_LIST = MainList.PREF_LAST_LIST;
	public static final String PREF_COLUMNS = "pref_columns";
	public static final String PREF_INTRO = "pref_intro";
	public static final String PREF_SYNC = "pref_sync";
	public static final String SYNC_ID = "sync_id";
	public static final String SYNC_TIMESTAMP = "sync_timestamp";
	/**
	 * Where the Drive client sends its requests; unset, the Drive service itself.
	 */
	public static final String DRIVE_ROOT_URL = "pref_drive_root_url";

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Null when the key is unset.
	 */
	public static String readPref(String key, Context context) {
		// Delegates with a null default.
		return readPref(key, context, null);
	}

	public static String readPref(String key, Context context, String defaultValue) {
		return prefs(context).getString(key, defaultValue);
	}

	/**
	 * A key must be read with the type it was written with, because SharedPreferences throws
	 * ClassCastException otherwise.
	 */
	public static int readPrefInt(String key, Context context, int defaultValue) {
		return prefs(context).getInt(key, defaultValue);
	}

	public static boolean readPrefBool(String key, Context context, boolean defaultValue) {
		return prefs(context).getBoolean(key, defaultValue);
	}

	/**
	 * A null value clears the key.
	 */
	public static void writePref(String key, String value, Context context) {
		// The key is removed rather than stored as null, so a later read returns the caller's
		// default again.
		if (value == null)
			prefs(context).edit().remove(key).apply();
		else
			prefs(context).edit().putString(key, value).apply();
	}

	public static void writePref(String key, int value, Context context) {
		prefs(context).edit().putInt(key, value).apply();
	}

	public static void writePref(String key, long value, Context context) {
		prefs(context).edit().putLong(key, value).apply();
	}

	public static void writePref(String key, boolean value, Context context) {
		prefs(context).edit().putBoolean(key, value).apply();
	}
}
