package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the analytics SDK's hit builders. */
public class h {
	public static class a_2 {
		public Map<String, String> a() {
			return new HashMap<String, String>();
		}
	}
}
