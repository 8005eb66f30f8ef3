/*
 * Turns caller flag bits into system UI flags that hide() applies to the anchor, and once setup()
 * has installed the anchor's callback, reports each visibility change to the listener. setup()
 * must run before changes can be heard; the listener may be set before or after it.
 */
package com.teltetix.ezcastrx.helper;

import android.app.Activity;
import android.view.View;

/** Hides the system bars on an anchor view: flag 2 the status bar, flag 4 the navigation bar. */
public class OverlayController {
	public interface VisibilityListener {
		void onVisibilityChange(boolean visible);
	}

	private final View anchor;
	private final int hideFlags;
	private VisibilityListener listener;

	private OverlayController(View anchor, int flags) {
		this.anchor = anchor;
		// Bits other than 2 and 4 are ignored; e.g. flags 6 gives FULLSCREEN | HIDE_NAVIGATION,
		// while flags 0 gives 0, so hide() then clears any hiding.
		this.hideFlags = ((flags & 2) != 0 ? View.SYSTEM_UI_FLAG_FULLSCREEN : 0)
				| ((flags & 4) != 0 ? View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : 0);
	}

	/**
	 * Every call builds a new controller; no state is shared between instances.
	 */
	public static OverlayController getInstance(Activity activity, View anchor, int flags) {
		return new OverlayController(anchor, flags);
	}

	public void setup() {
		anchor.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				if (listener != null) {
					// Reported as visible when none of the bars this controller hides is hidden
					// now; with hideFlags 0 it always reports true.
					listener.onVisibilityChange((visibility & hideFlags) == 0);
				}
			}
		});
	}

	public void setOnVisibilityChangeListener(VisibilityListener listener) {
		this.listener = listener;
	}

	public void hide() {
		anchor.setSystemUiVisibility(hideFlags);
	}
}
