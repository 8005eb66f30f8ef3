package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/** Stand-in for the analytics SDK's tracker: logs each hit with its screen name instead of sending it. */
public class k {
	private String screenName;

	public void a(String screenName) {
		this.screenName = screenName;
	}

	public void a(Map<String, String> hit) {
		Log.i("Analytics", "Hit for screen " + screenName + ": " + hit);
	}
}
