/*
 * Starts the update server and MainActivity under Robolectric with debug mode on, runs the main
 * looper until the progress view hides, then prints the screen's lines and icon states.
 * setDebugMode, waitFor, text and isActive are shared with MainActivityTest.
 */
package com.teltetix.ezcastrx;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltetix.ezscreen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import server.UpdateServer;

/** The start: the app against the update server stand-in, in debug mode; prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		UpdateServer.start();
		// Written before the activity is built, so the setting is in place from its first start.
		setDebugMode(true);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitForProgressHidden(activity);
		System.out.println("service line: " + text(activity, R.id.ezscreen_service_name)
				+ "\nSSID line: " + text(activity, R.id.ssid_text)
				+ "\nAirPlay icon active: " + isActive(activity, R.id.ezair_service_status)
				+ "\nprojector icon active: " + isActive(activity, R.id.ezcast_screen_service_status)
				+ "\nstandby visible: " + activity.findViewById(R.id.standby_place).isShown()
				+ "\nprogress visible: " + activity.findViewById(R.id.progress_view).isShown());
	}

	static void setDebugMode(boolean debugMode) {
		// Writes the same file and key that MainActivityTest.isDebugMode reads; commit lands it
		// before the activity is built.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.teltetix.ezcastrx.prference_name", 0).edit()
				.putBoolean("com.teltetix.ezcastrx.debug_mode", debugMode).commit();
	}

	/** Runs the main looper until the condition holds; fails after 10 s. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before each round, so one that already holds returns at once;
		// each round idles the main looper and then sleeps 20 ms so worker threads can post their
		// results.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
			// Fails the test rather than hanging when the condition is still false after 10000 ms.
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Runs what background threads have posted to the main looper, e.g. AdsImageLoader's
			// listener callbacks.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static void waitForProgressHidden(MainActivity activity) throws InterruptedException {
		View progress = activity.findViewById(R.id.progress_view);
		// Both INVISIBLE and GONE count as hidden; a view already hidden returns at once.
		waitFor(() -> progress.getVisibility() != View.VISIBLE);
	}

	static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static boolean isActive(MainActivity activity, int id) {
		// Compares the resource the icon's drawable was made from with R.drawable.ic_active; any
		// other drawable counts as inactive.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId() == R.drawable.ic_active;
	}
}
