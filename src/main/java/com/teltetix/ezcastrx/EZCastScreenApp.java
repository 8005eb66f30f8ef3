/*
 * Creates one k with the Application and hands that same instance to every getTracker caller.
 */
package com.teltetix.ezcastrx;

import android.app.Application;

import com.google.android.gms.analytics.k;

public class EZCastScreenApp extends Application {
	private final k tracker = new k();

	public k getTracker() {
		return tracker;
	}
}
