/*
 * Keeps device values that last for the install in one private preferences file.
 */
package com.teltetix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

public class DeviceInfoUtils {
	private static final String PREFERENCES_NAME = "com.teltetix.utils.device_info";

	/** The device's persistent value for key: made a random UUID the first time it is read. */
	public static String getString(Context context, String key) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		String value = preferences.getString(key, null);
		// A missing key gets a random UUID, committed synchronously, so every later read,
		// ActivationUtils' included, gets that same value until the app's data is cleared.
		if (value == null) {
			value = UUID.randomUUID().toString();
			preferences.edit().putString(key, value).commit();
		}
		return value;
	}

	public static String getModelName(Context context) {
		return Build.MODEL;
	}
}
