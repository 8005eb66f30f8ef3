/*
 * Drives MainActivity through Robolectric's ActivityController, one behaviour per test: the
 * internet line without server answers, handing off to an installed launcher, the ten-tap debug
 * toggle, the device image and label, the update download and its failure, receiver states, cast
 * sessions, system-bar hiding, wake lock and service state, analytics hits and the crash handler.
 * setUp starts a fresh server for each test and tearDown closes the controller, so every test must
 * call start or startAgainstServer. Results arrive from worker threads, so tests wait through
 * Launch.waitFor, which idles the main looper between checks.
 */
package com.teltetix.ezcastrx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltetix.ezcastrx.helper.ActivationUtils;
import com.teltetix.ezcastrx.update.DownloadService;
import com.teltetix.ezscreen.R;
import com.teltetix.screen.helper.EZScreenHelper;
import com.teltetix.utils.DeviceInfoUtils;
import com.teltetix.utils.ServiceStateManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import server.UpdateServer;

/** MainActivity's jobs, started as Android starts it; in debug mode against the update server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String INTERNET_LINE = "EZCast screen activation requires internet access";
	private static final String UPDATE_LINE = "To use EZScreen, please update to the latest version.";
	/**
	 * The Robolectric application, fresh for each test; its preferences, package manager and
	 * started activities are what the tests set and read.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private UpdateServer server;
	private ActivityController<MainActivity> controller;

	@Before
	public void setUp() throws IOException {
		// Each test gets its own server and changes its answers through server.data before a start
		// or resume.
		server = UpdateServer.start();
	}

	@After
	public void tearDown() {
		// Throws NullPointerException when a test never built an activity.
		controller.close();
	}

	private MainActivity start() {
		// setup() runs create, start, postCreate, resume and visible in the order Android uses on
		// launch.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}

	/** Starts in debug mode and waits for the progress to hide: the receiver's start or the end of the check. */
	private MainActivity startAgainstServer() throws InterruptedException {
		Launch.setDebugMode(true);
		MainActivity activity = start();
		Launch.waitForProgressHidden(activity);
		return activity;
	}

	private static boolean isOpen(int port) {
		// Connecting to a loopback port succeeds only while something listens there, so this tells
		// whether a receiver service is up; try-with-resources closes the probe at once.
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static int deviceImageWidth(MainActivity activity) {
		// The bitmap's pixel width is how the tests tell the two device images apart: 64 for the
		// server's image, 48 for the other.
		return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.ezscreen_device_image)).getDrawable())
				.getBitmap().getWidth();
	}

	@Test
	public void startShowsLoadingThenInternetLineWithoutServer() throws Exception {
		// AsyncTask work is held in this executor, so the loading state can be checked before any
		// background check runs.
		PausedExecutorService executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		MainActivity activity = start();
		assertFalse(activity.isFinishing());
		// Before the check has run, the service line already shows the internet line.
		assertEquals(INTERNET_LINE, Launch.text(activity, R.id.ezscreen_service_name));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_view).getVisibility());
		AnimationDrawable loading = (AnimationDrawable) activity.findViewById(R.id.progressImage).getBackground();
		// The loading animation has four frames and is expected to run while the progress view is
		// visible.
		assertEquals(4, loading.getNumberOfFrames());
		assertTrue(loading.isRunning());
		// Set by hand so the later assertion shows that the activity cleared the SSID line after
		// its check.
		activity.<TextView>findViewById(R.id.ssid_text).setText("Home");
		// runAll returns how many tasks it ran; waiting for a count above zero makes sure the
		// queued check really ran, with the looper idled between tries so the task can get queued.
		Launch.waitFor(() -> executor.runAll() > 0);
		Launch.waitForProgressHidden(activity);
		// No Wi-Fi connection is shadowed in this test, so the SSID line is expected to be empty.
		assertEquals("", Launch.text(activity, R.id.ssid_text));
		// Without debug mode the check is expected to end with the internet line still shown.
		assertEquals(INTERNET_LINE, Launch.text(activity, R.id.ezscreen_service_name));
	}

	@Test
	public void installedEzScreenIsLaunchedInstead() {
		// Registers a launcher activity with a MAIN/LAUNCHER filter for that package, so a
		// launch-intent lookup for it finds this component.
		ComponentName launcher = new ComponentName("com.teltetix.ezscreen", "com.teltetix.ezscreen.MainActivity");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
		MainActivity activity = start();
		// The activity is expected to start that component and finish itself instead of showing
		// its own screen.
		assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tenQuickTapsToggleDebugMode() {
		View line = start().findViewById(R.id.ezscreen_service_name);
		// Twenty taps 500 ms apart are too slow, so debug mode stays off.
		tap(line, 0, 20, 500);
		assertFalse(isDebugMode());
		// Eleven taps 100 ms apart, starting at 20000 ms, are expected to turn debug mode on
		// exactly once.
		tap(line, 20000, 11, 100);
		assertTrue(isDebugMode());
		assertEquals("Debug mode is enabled.", ShadowToast.getTextOfLatestToast());
		// The same burst, started later, is expected to turn it off again.
		tap(line, 30000, 11, 100);
		assertFalse(isDebugMode());
		assertEquals("Debug mode is disabled.", ShadowToast.getTextOfLatestToast());
	}

	private static void tap(View view, long startTime, int count, long interval) {
		for (int i = 0; i < count; i++) {
			// Event times are built from startTime, so the activity sees exact intervals whatever
			// the real clock says.
			long time = startTime + i * interval;
			// Only ACTION_DOWN at (0, 0) is dispatched, and each one counts as one tap.
			view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 0, 0, 0));
		}
	}

	private boolean isDebugMode() {
		// Same file and key as Launch.setDebugMode; false while it was never written.
		return app.getSharedPreferences("com.teltetix.ezcastrx.prference_name", 0)
				.getBoolean("com.teltetix.ezcastrx.debug_mode", false);
	}

	@Test
	public void deviceImageComesFromServerAndStaysWhenLoadFails() throws Exception {
		MainActivity activity = startAgainstServer();
		// 64 pixels is the width expected of the server's image.
		assertEquals(64, deviceImageWidth(activity));
		server.data.clear();
		// Pause then resume repeats the activity's resume-time work against the cleared server
		// data.
		controller.pause().resume();
		// Checked straight after the resume, before any wait: the 48-pixel image is expected.
		assertEquals(48, deviceImageWidth(activity));
		// The check against the cleared data is expected to end on the update line.
		Launch.waitFor(() -> UPDATE_LINE.equals(Launch.text(activity, R.id.ezscreen_service_name)));
	}

	@Test
	public void enabledServiceShowsDeviceLabelAndStartsReceiver() throws Exception {
		MainActivity activity = startAgainstServer();
		// Expected label: the schema UUID followed by its activation code in parentheses, e.g.
		// UUID u with code C shows "u(C)".
		assertEquals(DeviceInfoUtils.getString(app, "com.teltetix.iezvu.schema.schema_uuid") + "("
				+ ActivationUtils.getActivationCode(app) + ")", Launch.text(activity, R.id.ezscreen_service_name));
		// Both ports listening means both receiver services started.
		assertTrue(isOpen(EZScreenHelper.PROJECTOR_PORT));
		assertTrue(isOpen(EZScreenHelper.AIRPLAY_PORT));
		// No dialog, so no update was offered.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

		// With min_version 1.10 the test expects the update line after the next resume and the
		// projector port closed.
		server.data.setProperty("com.teltetix.ezcastrx.min_version", "1.10");
		controller.pause().resume();
		Launch.waitFor(() -> UPDATE_LINE.equals(Launch.text(activity, R.id.ezscreen_service_name)));
		assertFalse(isOpen(EZScreenHelper.PROJECTOR_PORT));
	}

	@Test
	public void updateDownloadsPackageForInstaller() throws Exception {
		MainActivity activity = offerUpdate("update.apk");
		// After OK, the latest dialog is the download progress dialog.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// The activity finishing marks the end of the download and the hand-off to the installer.
		Launch.waitFor(activity::isFinishing);
		assertFalse(progress.isShowing());
		// 100 comes from DownloadService's done * 100 / length on the last chunk, which only
		// happens with a known content length.
		assertEquals(100, progress.getProgress());
		// The install intent DownloadService started; its data is the URI of the saved file.
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The saved file must match the expected package byte for byte.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/files/update.apk")),
				Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void failedDownloadShowsErrorThatClosesScreen() throws Exception {
		// The test expects the download of missing.apk to fail, so DownloadService replies
		// MSG_FAILED.
		MainActivity activity = offerUpdate("missing.apk");
		// The error dialog appears after a reply from a worker thread, so it is waited for.
		Launch.waitFor(() -> "Error".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		// The message is expected to carry the failure text, which names the package.
		assertTrue(shadowOf(error).getMessage().toString().contains("missing.apk"));
		// The screen stays open until the error is confirmed.
		assertFalse(activity.isFinishing());
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Launch.waitFor(activity::isFinishing);
	}

	/** Puts this device's code among the target codes, binds the download service as Android would, clicks OK. */
	private MainActivity offerUpdate(String packageName) throws Exception {
		// Spaces around the entries exercise the trimming in ActivationUtils.containsCode; this
		// device's code is the second entry.
		server.data.setProperty("com.teltetix.ezcastrx.target_codes",
				" 00000000 , " + ActivationUtils.getActivationCode(app) + " ");
		server.data.setProperty("com.teltetix.ezcastrx.package", packageName);
		// Creates the service; registering its Messenger binder makes a bindService call for
		// DownloadService connect to this instance.
		DownloadService service = Robolectric.setupService(DownloadService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
				service.onBind(null));
		MainActivity activity = startAgainstServer();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New version is available", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idles so the posted service connection and the handler's messages run, letting the
		// download request go out.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void receiverStartShowsServiceStates() throws Exception {
		// Shadows a connected Wi-Fi network whose SSID is Home, so the SSID line has a value to
		// show.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.CONNECTED));
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setSSID("Home");
		shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
		MainActivity activity = startAgainstServer();
		assertEquals("Home", Launch.text(activity, R.id.ssid_text));
		assertTrue(Launch.isActive(activity, R.id.ezair_service_status));

		// With device_enabled false the test expects the receiver stopped after resume: the
		// AIRPLAY_PORT icon inactive and the port closed.
		server.data.setProperty("com.teltetix.ezcastrx.device_enabled", "false");
		controller.pause().resume();
		Launch.waitForProgressHidden(activity);
		assertFalse(Launch.isActive(activity, R.id.ezair_service_status));
		assertFalse(isOpen(EZScreenHelper.AIRPLAY_PORT));

		server.data.setProperty("com.teltetix.ezcastrx.device_enabled", "true");
		// Paused first so the service's port is free, then AIRPLAY_PORT is held by another socket
		// so the start at resume fails for that one service only.
		controller.pause();
		try (ServerSocket taken = new ServerSocket(EZScreenHelper.AIRPLAY_PORT, 1, InetAddress.getLoopbackAddress())) {
			controller.resume();
			// The failure toast is posted from a worker thread, so it is waited for.
			Launch.waitFor(() -> "AirPlay service failed to start.".equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(Launch.isActive(activity, R.id.ezair_service_status));
			// The projector service is expected to start anyway, so its icon stays active.
			assertTrue(Launch.isActive(activity, R.id.ezcast_screen_service_status));
		}
	}

	@Test
	public void castSessionHidesStandbyScreen() throws Exception {
		View standby = startAgainstServer().findViewById(R.id.standby_place);
		// Connecting to the projector port opens a session, and the standby screen is expected to
		// hide.
		Socket sender = new Socket(InetAddress.getLoopbackAddress(), EZScreenHelper.PROJECTOR_PORT);
		Launch.waitFor(() -> standby.getVisibility() == View.GONE);
		// A normal close ends the session and standby is expected back.
		sender.close();
		Launch.waitFor(() -> standby.getVisibility() == View.VISIBLE);
		Socket broken = new Socket(InetAddress.getLoopbackAddress(), EZScreenHelper.PROJECTOR_PORT);
		Launch.waitFor(() -> standby.getVisibility() == View.GONE);
		// Linger 0 makes close send a TCP reset, so the receiving read fails with an error instead
		// of reaching end of stream; a streaming-failed toast for service 1, SERVICE_PROJECTOR, is
		// expected.
		broken.setSoLinger(true, 0);
		broken.close();
		Launch.waitFor(() -> "Streaming failed on service 1.".equals(ShadowToast.getTextOfLatestToast()));
		Launch.waitFor(() -> standby.getVisibility() == View.VISIBLE);
	}

	@Test
	public void systemBarsHideAgainThreeSecondsAfterShowing() {
		MainActivity activity = start();
		View anchor = activity.findViewById(R.id.fullscreen_content);
		int hidden = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// 100 ms after the start both bars are expected hidden.
		looper.idleFor(Duration.ofMillis(100));
		assertEquals(hidden, anchor.getSystemUiVisibility());
		// Acts as the system showing the bars: the flags are cleared and the change is dispatched
		// to the anchor's listener.
		anchor.setSystemUiVisibility(0);
		anchor.dispatchSystemUiVisibilityChanged(0);
		// 3000 ms after showing, the bars are expected hidden again.
		looper.idleFor(Duration.ofMillis(3000));
		assertEquals(hidden, anchor.getSystemUiVisibility());
		anchor.setSystemUiVisibility(0);
		anchor.dispatchSystemUiVisibilityChanged(0);
		looper.idleFor(Duration.ofMillis(2000));
		// A touch on dummy_button restarts the delay, e.g. bars shown at t and a tap at t + 2000
		// keep them visible until t + 5000, as the next two assertions check.
		tap(activity.findViewById(R.id.dummy_button), 0, 1, 0);
		looper.idleFor(Duration.ofMillis(2900));
		assertEquals(0, anchor.getSystemUiVisibility());
		looper.idleFor(Duration.ofMillis(100));
		assertEquals(hidden, anchor.getSystemUiVisibility());
	}

	@Test
	public void wakeLockAndServiceStateFollowPauseAndResume() throws Exception {
		startAgainstServer();
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		// While resumed the wake lock is held and ServiceStateManager's active flag is true.
		assertTrue(wakeLock.isHeld());
		assertTrue(isServiceActive());
		controller.pause();
		// Pause is expected to release the lock, clear the flag and close the projector port.
		assertFalse(wakeLock.isHeld());
		assertFalse(isServiceActive());
		assertFalse(isOpen(EZScreenHelper.PROJECTOR_PORT));
	}

	private boolean isServiceActive() {
		return app.getSharedPreferences(ServiceStateManager.PREFERENCES_NAME, 0)
				.getBoolean(ServiceStateManager.KEY_ACTIVE, false);
	}

	@Test
	public void eachResumeTracksHomeScreen() {
		start();
		controller.pause().resume();
		// k logs each hit under the tag Analytics; the start's resume and the second resume give
		// exactly two.
		List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("Analytics");
		assertEquals(2, hits.size());
		// The second hit is expected to name the home screen.
		assertTrue(hits.get(1).msg.contains("home"));
	}

	@Test
	public void uncaughtExceptionStopsReceiverThenReachesPreviousHandler() throws Exception {
		Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		List<Object> seen = new ArrayList<>();
		// The previous handler records the exception and whether the projector port is still open
		// at that moment.
		Thread.UncaughtExceptionHandler previous = (thread, e) -> seen.addAll(List.of(e, isOpen(EZScreenHelper.PROJECTOR_PORT)));
		Thread.setDefaultUncaughtExceptionHandler(previous);
		try {
			startAgainstServer();
			RuntimeException crash = new RuntimeException("crash");
			// Invokes whatever default handler the activity installed, as a crashing thread would.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
			// Expected: the receiver stopped first, so the port was closed, and then the crash
			// passed on to the previous handler.
			assertEquals(List.of(crash, false), seen);
			controller.pause().stop().destroy();
			// Destroying the activity is expected to put the previous default handler back.
			assertEquals(previous, Thread.getDefaultUncaughtExceptionHandler());
		} finally {
			// Restores the process-wide handler so later tests are not affected.
			Thread.setDefaultUncaughtExceptionHandler(original);
		}
	}
}
