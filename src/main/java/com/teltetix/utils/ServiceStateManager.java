/*
 * Saves whether the service is active as one boolean in a private preferences file; commit writes
 * it synchronously, so a read right after sees the new value.
 */
package com.teltetix.utils;

import android.content.Context;

public class ServiceStateManager {
	public static final String PREFERENCES_NAME = "com.teltetix.utils.service_state";
	public static final String KEY_ACTIVE = "active";

	public static void setActive(Context context, boolean active) {
		context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_ACTIVE, active).commit();
	}
}
