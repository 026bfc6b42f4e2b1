package co.taltevio.laser.custom;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * All methods are static and share one private preferences file named user_preferences.
 */
public abstract class PreferencesHelper {

	public static final String USER_PREFERENCES = "user_preferences";

	/**
	 * Saves String to SharedPreferences
	 */
	public static void saveStringToPreferences(Context context, String value,
			String key) {
		// The save methods take the value before the key, while the getters take the key first.
		SharedPreferences preferences = getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		// commit writes synchronously and blocks the calling thread until the write finishes; its
		// boolean result is ignored.
		editor.commit();
	}

	/**
	 * Saves int to SharedPreferences
	 */
	public static void saveIntToPreferences(Context context, int value, String key) {
		SharedPreferences preferences = getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	/**
	 * Saves boolean to SharedPreferences
	 */
	public static void saveBooleanToPreferences(Context context, boolean value,
			String key) {
		SharedPreferences preferences = getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * Saves float to SharedPreferences
	 */
	public static void saveFloatToPreferences(Context context, float value,
			String key) {
		SharedPreferences preferences = getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putFloat(key, value);
		editor.commit();
	}

	/**
	 * Saves long to SharedPreferences
	 */
	public static void saveLongToPreferences(Context context, long value,
			String key) {
		SharedPreferences preferences = getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(key, value);
		editor.commit();
	}

	/**
	 * Gets boolean from SharedPreferences
	 * @param defValue Return this value if no value is found under the key
	 */
	public static boolean getBooleanFromPreferences(Context context,
			String key, boolean defValue) {
		SharedPreferences preferences = getPreferences(context);
		// Reading a key that was stored under a different type throws ClassCastException.
		return preferences.getBoolean(key, defValue);
	}

	/**
	 * Get String from SharedPreferences
	 * @param defValue Return this value if no value is found under the key
	 */
	public static String getStringFromPreferences(Context context, String key,
			String defValue) {
		SharedPreferences preferences = getPreferences(context);
		return preferences.getString(key, defValue);
	}

	/**
	 * Get int from SharedPreferences
	 * @param defValue Return this value if no value is found under the key
	 */
	public static int getIntFromPreferences(Context context, String key,
			int defValue) {
		SharedPreferences preferences = getPreferences(context);
		return preferences.getInt(key, defValue);
	}

	private static SharedPreferences getPreferences(Context context) {
		// MODE_PRIVATE limits access to this file to this app.
		return context.getSharedPreferences(USER_PREFERENCES,
				Context.MODE_PRIVATE);
	}
}
