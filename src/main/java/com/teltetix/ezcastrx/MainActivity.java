/*
 * Hosts the full-screen receiver screen. On resume it shows a loading animation and loads a device
 * image and server settings through AdsImageLoader, then posts a service query; the reply decides
 * whether EZScreenHelper starts its services or a status message is shown. EZScreenHelper
 * callbacks are passed back through runOnUiThread to update status icons and the standby area. The
 * same loader result can offer an update, which binds DownloadServiceClient and drives a progress
 * dialog through Handler messages. A preference flag, toggled by quick repeated taps on the
 * service name, switches every request to the test server base.
 */
package com.teltetix.ezcastrx;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltetix.screen.helper.EZScreenHelper;
import com.teltetix.ezcastrx.helper.ActivationUtils;
import com.teltetix.ezcastrx.helper.OverlayController;
import com.teltetix.ezcastrx.update.DownloadService;
import com.teltetix.ezcastrx.update.DownloadServiceClient;
import com.teltetix.ezscreen.R;
import com.teltetix.utils.DeviceInfoUtils;
import com.teltetix.utils.Logger;
import com.teltetix.utils.ServiceStateManager;
import com.b.a.f;
import com.google.android.gms.analytics.h;
import com.google.android.gms.analytics.k;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
	private View progressView;
	private PowerManager.WakeLock wakeLock;
	private ProgressDialog downloadDialog = null;
	private DownloadServiceClient downloadClient;
	private OverlayController overlayController;
	private EZScreenHelper ezScreenHelper;
	/**
	 * Any touch on the view it is attached to pushes the overlay auto-hide back to three seconds
	 * from now; returning false lets the touch continue to normal handling.
	 */
	View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			scheduleHide(3000);
			return false;
		}
	};
	Handler handler = new Handler();
	private TextView serviceNameView;
	private String deviceLabel;
	private AdsImageLoader adsImageLoader;
	/**
	 * Posted through handler by scheduleHide, which removes the pending copy first, so at most one
	 * hide is ever queued.
	 */
	Runnable hideControlsTask = new Runnable() {
		@Override
		public void run() {
			overlayController.hide();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		b.a.a.a.c_2.a(this, new f());

		// When running under this package name and the other package is installed, that app's
		// launch intent is started and this activity is finished.
		if ("com.teltetix.ezcastrx".equals(getPackageName()) && isEzScreenInstalled()){
			Intent intent = getPackageManager()
			        .getLaunchIntentForPackage("com.teltetix.ezscreen");
			startActivity(intent);
			finish();
		}
		setContentView(R.layout.activity_main);

		progressView = findViewById(R.id.progress_view);
		final View controlsView = findViewById(R.id.fullscreen_content_controls);
		final View contentView = findViewById(R.id.fullscreen_content);
		WebView webView = findViewById(R.id.webview);
		final ViewGroup musicView = findViewById(R.id.musicView);
		serviceNameView = findViewById(R.id.ezscreen_service_name);

		final RelativeLayout standbyPlace = findViewById(R.id.standby_place);

		// Built as schema uuid followed by the activation code in parentheses; it replaces the
		// status text only when the service query returns 1.
		deviceLabel = DeviceInfoUtils.getString(getApplicationContext(), "com.teltetix.iezvu.schema.schema_uuid") + "("
				+ ActivationUtils.getActivationCode(getApplicationContext()) + ")";
		// Same offline text that handleResult restores on status 0.
		serviceNameView.setText("EZCast screen activation requires internet access");
		serviceNameView.setOnTouchListener(new View.OnTouchListener() {
			// tapCount counts consecutive downs, each within the double-tap timeout of the
			// previous one; lastTouch is a private copy taken from the event pool and recycled
			// when replaced.
			private int tapCount;
			private MotionEvent lastTouch;

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						// The very first down only records itself, so the tenth increment comes on
						// the eleventh quick tap and toggles debug mode. Quick taps after that go
						// past 10 without toggling again until a slow tap resets the streak to
						// zero.
						if (lastTouch != null) {
							if (motionEvent.getEventTime() - lastTouch.getEventTime()
									< ViewConfiguration.getDoubleTapTimeout()) {
								tapCount++;
								if (tapCount == 10) {
									toggleDebugMode();
								}
							}
							else {
								tapCount = 0;
							}
						}
						if (lastTouch != null) {
							lastTouch.recycle();
						}
						// MotionEvent.obtain copies the event because the framework reuses the one
						// it passes in; the old copy is recycled just above to return it to the
						// pool.
						lastTouch = MotionEvent.obtain(motionEvent);
						break;
				}
				return false;
			}

			// Flips the stored flag and reports the new state in a toast. commit writes
			// synchronously, so the next isDebugMode read, such as the next server URL, already
			// sees the change.
			private void toggleDebugMode() {
				String message;
				boolean isDebugMode;
				if (isDebugMode()) {
					message = "Debug mode is disabled.";
					isDebugMode = false;
				}
				else {
					message = "Debug mode is enabled.";
					isDebugMode = true;
				}
				SharedPreferences preferences = getSharedPreferences("com.teltetix.ezcastrx.prference_name", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("com.teltetix.ezcastrx.debug_mode", isDebugMode);
				editor.commit();
				Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
			}
		});

		// Below Jelly Bean the AirPlay icon is set inactive at once and a toast explains the OS
		// version limit.
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {
			Toast.makeText(this, R.string.msg_cannot_init_airplay_due_to_os_version, Toast.LENGTH_LONG).show();
			ImageView serviceStatusView = this.findViewById(R.id.ezair_service_status);
			serviceStatusView.setImageResource(R.drawable.ic_inactive);
		}

		// The helper gets the content container and the web, texture and music views that sessions
		// render into; its tracker is set right after construction.
		ezScreenHelper = new EZScreenHelper(this,
				DeviceInfoUtils.getString(getApplicationContext(), "com.teltetix.iezvu.schema.schema_uuid"),
				(ViewGroup) contentView,
				webView,
				findViewById(R.id.textureView),
				musicView,
				3);
		ezScreenHelper.setTracker(((EZCastScreenApp)getApplication()).getTracker());

		// Session start hides the standby area and session end shows it again; both are posted
		// with runOnUiThread, so the view changes run on the UI thread whichever thread calls
		// them.
		ezScreenHelper.setServiceStateListener(new EZScreenHelper.ServiceStateListener() {
			@Override
			public void onSessionStateChanged(int state) {

			}

			@Override
			public void onSessionStarted() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						standbyPlace.setVisibility(View.GONE);
					}
				});
			}

			@Override
			public void onSessionEnded() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						standbyPlace.setVisibility(View.VISIBLE);
					}
				});
			}
		});

		ezScreenHelper.setInitializationListener(new EZScreenHelper.InitializationListener() {
			@Override
			public void onInitializationFailed(final int service, Exception e) {
				Log.e("MainActivity", "EZScreenHelper service:"+service+" onInitializationFailed:", e);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hideProgress();
						if ( (service & 2) != 0) {
							ImageView ezairStatusView = findViewById(R.id.ezair_service_status);
							ezairStatusView.setImageResource( R.drawable.ic_inactive );
							String msg = String.format(MainActivity.this.getResources().getString(R.string.msg_initialization_failed), "AirPlay");
							Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
						}
						else if ((service  & 1) != 0) {
							ImageView projectorStatusView = findViewById(R.id.ezcast_screen_service_status);
							projectorStatusView.setImageResource( R.drawable.ic_inactive );
							String msg = String.format(MainActivity.this.getResources().getString(R.string.msg_initialization_failed), "EZScreen");
							Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
						}
					}
				});
			}

			@Override
			public void onInitialized(final int services) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hideProgress();
						// getSSID returns the name wrapped in double quotes, so the first and last
						// characters are cut off; for example, "MyNet" becomes MyNet.
						String currentSsid = getCurrentSsid(MainActivity.this);
						if (currentSsid != null) {
							TextView ssid = findViewById(R.id.ssid_text);
							ssid.setText(currentSsid.substring(1, currentSsid.length()-1));
						}
						// Only bit value 2 is checked here; the ezcast_screen_service_status icon
						// is left as it was.
						if ((services & 2) != 0 ) {
							ImageView ezairStatusView = findViewById(R.id.ezair_service_status);
							ezairStatusView.setImageResource( R.drawable.ic_active );
						}
						else {
							ImageView ezairStatusView = findViewById(R.id.ezair_service_status);
							ezairStatusView.setImageResource( R.drawable.ic_inactive );
						}
					}

					// Returns null when Wi-Fi is not connected or the connection info has an empty
					// SSID.
					private String getCurrentSsid(Context context) {
						String ssid = null;
						ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
						NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
						if (networkInfo.isConnected()) {
							final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
							final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
							if (connectionInfo != null && connectionInfo.getSSID().length() != 0) {
								ssid = connectionInfo.getSSID();
							}
						}
						return ssid;
					}
				});
			}
		});

		ezScreenHelper.setStreamingErrorListener(new EZScreenHelper.StreamingErrorListener() {
			@Override
			public void onStreamingFailed(final int service) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The failing service code is formatted into the string resource
						// unchanged.
						Toast.makeText(MainActivity.this,
								String.format(getResources().getString(R.string.msg_media_streaming_falied), service),
								Toast.LENGTH_LONG).show();
					}
				});
			}
		});

		// The overlay starts hidden, and each change that makes it visible restarts the
		// three-second auto-hide.
		overlayController = OverlayController.getInstance(this, contentView, 6);
		overlayController.setup();
		overlayController.setOnVisibilityChangeListener(new OverlayController.VisibilityListener() {
			// Both values are read on the first callback and cached; zero means not yet read.
			int animTime = 0;
			int controlsHeight = 0;
			@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
			@Override
			public void onVisibilityChange(boolean visible) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
					if (controlsHeight == 0) {
						controlsHeight = controlsView.getHeight();
					}
					if (animTime == 0) {
						animTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
					}
				}

				if (visible) {
					scheduleHide(3000);
				}
			}
		});
		overlayController.hide();

		// Setting a click listener, even an empty one, makes the content view clickable, so taps
		// on it are consumed here.
		contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});
		// Touches on the dummy button delay the overlay hide.
		findViewById(R.id.dummy_button).setOnTouchListener(touchListener);
		// The previous default handler is saved so crashHandler can pass exceptions on to it and
		// onDestroy can restore it.
		defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(crashHandler);
	}


	/**
	 * Non-cancelable horizontal dialog with a range of 0 to 100, fed by MSG_PROGRESS arg1 in
	 * startDownload.
	 */
	private void showDownloadDialog() {
		downloadDialog = new ProgressDialog(this);
		downloadDialog.setCanceledOnTouchOutside(false);
		downloadDialog.setCancelable(false);
		downloadDialog.setMessage("Downloading file. Please wait...");
		downloadDialog.setIndeterminate(false);
		downloadDialog.setMax(100);
		downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		downloadDialog.show();
	}

	/**
	 * Can be called when no dialog exists or it is already gone; the finally block always clears
	 * the field, so a later showDownloadDialog creates a fresh dialog.
	 */
	private void dismissDownloadDialog() {
		try{
			if (downloadDialog != null && downloadDialog.isShowing()) {
				downloadDialog.dismiss();
			}
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			downloadDialog = null;
		}
	}

	/**
	 * Builds the query from manufacturer, model, model name and package name, then hands it to
	 * AdsImageLoader with the preference file and key it uses. Both listener callbacks end in
	 * queryAppService, so the service query runs after the loader finishes whether it succeeded or
	 * not.
	 */
	private void loadDeviceImage() {
		StringBuilder requestUrl = new StringBuilder();
		requestUrl.append(getServerBaseUrl());
		requestUrl.append("/upgrade/ezscreen/ezscreen.php?");
		// Manufacturer and model are URL-encoded; the model name and package name are appended
		// unchanged.
		requestUrl.append("&dev=").append(URLEncoder.encode(Build.MANUFACTURER));
		requestUrl.append("&mod=").append(URLEncoder.encode(Build.MODEL));
		requestUrl.append("&tt=").append(DeviceInfoUtils.getModelName(getApplicationContext()));
		requestUrl.append("&app=").append(getPackageName());

		adsImageLoader = new AdsImageLoader(getApplicationContext(),
				"com.teltetix.ezcastrx.prference_name",
				"com.teltetix.ezcastrx.ads_image_key", requestUrl.toString());
		adsImageLoader.setListener(new AdsImageLoader.AdsLoadListener() {
			@Override
			public void onLoaded(String requestUrl) {
				String deviceLabel = ActivationUtils.getActivationCode(getApplicationContext());
				if (adsImageLoader.getTargetCodes() != null &&
						ActivationUtils.containsCode(adsImageLoader.getTargetCodes(), deviceLabel)) {
					if (!MainActivity.this.isFinishing()) {
						showUpdateDialog();
					}
				}
				else {
					dismissDownloadDialog();
				}
				queryAppService();
			}

			@Override
			public void onLoadFailed() {
				dismissDownloadDialog();
				queryAppService();
			}
		});
		adsImageLoader.load();

		// getImageDrawable is read as soon as load() returns; when it yields null, the sampled
		// local background is shown instead.
		Drawable drawable = adsImageLoader.getImageDrawable();
		if (drawable != null) {
			try {
				ImageView imageView = findViewById(R.id.ezscreen_device_image);
				imageView.setImageDrawable(drawable);
			}
			catch (Exception e) {
				Logger.log("MainActivity", "setNinePatchDrawable Failed");
			}
		}
		else {
			try {
				ImageView imageView = findViewById(R.id.ezscreen_device_image);
				// Throwable is caught here, so an OutOfMemoryError while decoding the background
				// is logged instead of crashing.
				imageView.setImageBitmap(decodeScreenBackground());
			}
			catch (Throwable t) {
				Logger.log("MainActivity", "setImageResource Failed");
			}
		}
	}

	private String getServerBaseUrl() {
		// The debug flag picks the test or the production base, and every request path built in
		// this class is appended to it.
		return isDebugMode() ? "http://test.screencast.example" : "https://www.screencast.example";
	}

	/**
	 * deviceEnabled picks the first argument to startServices, 3 or 1; the AirPlay and projector
	 * flags pass through unchanged.
	 */
	protected void applyServiceState(boolean deviceEnabled, boolean airPlayEnabled,
			boolean ezCastProjectorEnabled) {
		if ( deviceEnabled ) {
			ezScreenHelper.startServices(3, airPlayEnabled, ezCastProjectorEnabled);
		}
		else {
			ezScreenHelper.startServices(1, airPlayEnabled, ezCastProjectorEnabled);
		}
	}

	private void showUpdateDialog() {
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle("Update");
		dialog.setMessage("New version is available");
		dialog.setButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startDownload();
			}
		});
		dialog.show();
	}

	/**
	 * Shows the progress dialog, then binds a client to DownloadService whose Handler receives
	 * replies on the main looper. MSG_CONNECTED sends MSG_DOWNLOAD with the decoded URL, and
	 * MSG_PROGRESS moves the bar to arg1. MSG_DONE and MSG_FAILED dismiss the dialog and unbind;
	 * MSG_DONE then finishes the activity, while MSG_FAILED first shows the message carried in obj
	 * and finishes once the user presses OK.
	 */
	private void startDownload() {
		showDownloadDialog();
		downloadClient = new DownloadServiceClient(this.getApplicationContext(), DownloadService.class, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					// connected to the download service
					case DownloadServiceClient.MSG_CONNECTED: {
						try {
							// The decoded URL travels as the message obj, with both int arguments
							// set to zero.
							String url = decodeUrl(adsImageLoader.getDownloadUrl());
							// request the download
							downloadClient.send(Message.obtain(null, DownloadService.MSG_DOWNLOAD, 0, 0, url));
						}
						catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					break;

					// download completed
					case DownloadService.MSG_DONE: {
						dismissDownloadDialog();
						downloadClient.unbind();
						MainActivity.this.finish();
					}
					break;

					// download failed
					case DownloadService.MSG_FAILED: {
						dismissDownloadDialog();
						downloadClient.unbind();
						AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).create();
						dialog.setTitle("Error");
						dialog.setMessage((String)msg.obj);
						dialog.setButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								MainActivity.this.finish();
							}
						});
						dialog.show();
					}
					break;

					// download progress updated
					case DownloadService.MSG_PROGRESS: {
						downloadDialog.setProgress(msg.arg1);
					}
					break;
				}
			}

		});
		downloadClient.bind();
	}

	/**
	 * URLDecoder turns escapes and plus signs back, so %2F becomes / and + becomes a space; it
	 * returns an empty string if UTF-8 is reported unsupported.
	 */
	private String decodeUrl(String url) {
		String decodeURL = "";
		try {
			decodeURL = URLDecoder.decode(url, "UTF-8");
		} catch (final UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return decodeURL;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Hides the overlay 100 ms after creation completes, replacing any pending hide.
		scheduleHide(100);
	}

	/**
	 * Removing the pending task first keeps a single hide scheduled, so repeated calls push the
	 * deadline back instead of stacking hides.
	 */
	private void scheduleHide(int inMilliseconds) {
		handler.removeCallbacks(hideControlsTask);
		handler.postDelayed(hideControlsTask, inMilliseconds);
	}

    /**
     * Every resume restarts the whole chain: loading animation, then image and settings load, then
     * through its callback the service query that may start the helper's services. The dim wake
     * lock taken here keeps the screen on while in the foreground, and onPause releases it, so
     * each acquire pairs with one release.
     */
    @Override
	protected void onResume() {
		super.onResume();
		showProgress();
		loadDeviceImage();

		final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
	            "AndroidRx");
	    wakeLock.acquire();
		ServiceStateManager.setActive(this, true);
		trackScreen("home");
	}

	private void trackScreen(String screenName) {
		k tracker = ((EZCastScreenApp) getApplication()).getTracker();
		tracker.a(screenName);
		tracker.a(new h.a_2().a());
	}

	/**
	 * Stops the helper's services, which the next onResume may start again through the service
	 * query, and releases the wake lock taken in onResume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		hideProgress();

		if (ezScreenHelper != null) {
			ezScreenHelper.stop();
		}

	    wakeLock.release();
		ServiceStateManager.setActive(this, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Restores the saved handler only if crashHandler is still installed, so a handler set
		// later elsewhere stays in place.
		if (Thread.getDefaultUncaughtExceptionHandler() == crashHandler) {
			Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
		}
	}

	private int getBackgroundResId() {
		return R.drawable.ezscreen_bg;
	}

	@SuppressLint("NewApi")
	public void showProgress() {
		progressView.setVisibility(View.VISIBLE);
		final View progressImage = findViewById(R.id.progressImage);
		AnimationDrawable animationDrawable = createLoadingAnimation();
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			progressImage.setBackgroundDrawable(animationDrawable);
		}
		else {
            progressImage.setBackground(animationDrawable);
		}

		if ( animationDrawable != null ) animationDrawable.start();
	}

	/**
	 * Stops the animation, recycles its frame bitmaps and clears the background, so the next
	 * showProgress starts from new bitmaps. Because the background is null after the first call,
	 * later calls from other paths only hide the view.
	 */
	public void hideProgress() {
		progressView.setVisibility(View.INVISIBLE);
		final View progressImage = findViewById(R.id.progressImage);
		AnimationDrawable animationDrawable = (AnimationDrawable)progressImage.getBackground();
		if ( animationDrawable != null ) {
			animationDrawable.stop();
			recycleFrames(animationDrawable);
			progressImage.setBackgroundResource(0);
		}
	}

	/**
	 * The bitmaps recycled here were decoded by createLoadingAnimation for this animation alone;
	 * callbacks are cleared so the frames keep no reference back to the view.
	 */
	private void recycleFrames(AnimationDrawable animationDrawable) {
		for (int i=0; i<animationDrawable.getNumberOfFrames(); i++) {
			Drawable frame = animationDrawable.getFrame(i);
			if ( frame instanceof BitmapDrawable ) {
				((BitmapDrawable)frame).getBitmap().recycle();
			}
			frame.setCallback(null);
		}
		animationDrawable.setCallback(null);
	}

	private boolean isDebugMode() {
		SharedPreferences preferences = getSharedPreferences("com.teltetix.ezcastrx.prference_name", Context.MODE_PRIVATE);
		return preferences.getBoolean("com.teltetix.ezcastrx.debug_mode", false);
	}

	/**
	 * Doubles the factor while both halved dimensions stay above the request. Example: a 4000x3000
	 * image for 1000x700 gives halves 2000 and 1500; at 1 both exceed the request, so the factor
	 * becomes 2; at 2, 1000 is not above 1000, so it stops and returns 2.
	 */
	private int calculateInSampleSize(
			BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	/**
	 * Two passes: the first, with inJustDecodeBounds set, fills only outWidth and outHeight; the
	 * second decodes pixels at the computed sample size.
	 */
	private Bitmap decodeSampledBitmap(Resources resources, int resId,
			int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(resources, resId, options);

		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(resources, resId, options);
	}

	/**
	 * Requests the default display's size in pixels as the target for sampling.
	 */
	private Bitmap decodeScreenBackground() {
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return decodeSampledBitmap(getResources(), getBackgroundResId(), size.x, size.y);
	}

	/**
	 * Each call decodes the four frames anew, shows each for 400 ms and loops; a frame that fails
	 * to decode is logged and skipped, so the animation can have fewer frames.
	 */
	private AnimationDrawable createLoadingAnimation() {
		AnimationDrawable animationDrawable = new AnimationDrawable();
		int[] resIds = {
				R.drawable.new_loading_01,
				R.drawable.new_loading_02,
				R.drawable.new_loading_03,
				R.drawable.new_loading_04};
		for (int resId : resIds) {
			try {
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
				animationDrawable.addFrame(new BitmapDrawable(getResources(), bitmap), 400);
			}
			catch (Throwable t) {
				Log.e("MainActivity", "Load progress frame failed", t);
			}
		}
		animationDrawable.setOneShot(false);
		return animationDrawable;
	}

	/**
	 * Scans the installed application list for the exact package name and stops at the first
	 * match.
	 */
	private boolean isEzScreenInstalled() {
		PackageManager pm = getPackageManager();
		List<ApplicationInfo> appList = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		boolean isEzScreenInstalled = false;
		for (ApplicationInfo info : appList) {
			if ("com.teltetix.ezscreen".equals(info.packageName)) {
				isEzScreenInstalled = true;
				break;
			}
		}
		return isEzScreenInstalled;
	}

	/**
	 * Posts a JSON body naming this app, its platform, installed version and requested service to
	 * the query path on the current server base. If the version lookup or a put fails, the
	 * exception is printed and the request is still sent with whatever fields were added.
	 */
	private void queryAppService() {
		ServiceQueryTask task = new ServiceQueryTask();
		JSONObject requestJson = new JSONObject();
		String serviceUrl = getServerBaseUrl()+"/upgrade/ezscreen/AppServiceQuery.php";
		String appId = getPackageName();
		try {
			requestJson.put("app_id", appId);
			requestJson.put("app_product_name","EZCast");
			requestJson.put("app_os","android");
			requestJson.put("app_version", getPackageManager().getPackageInfo(appId, 0).versionName);
			requestJson.put("app_service","ezcast-bundle-ezscreen");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		task.execute(serviceUrl, requestJson.toString());
	}

	private Thread.UncaughtExceptionHandler defaultExceptionHandler;

	/**
	 * Stops and drops the helper, logs the exception and passes it to the saved default handler,
	 * so the helper is stopped before the default handling runs.
	 */
	private Thread.UncaughtExceptionHandler crashHandler = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread t, Throwable e) {
			if ( ezScreenHelper != null ) {
				ezScreenHelper.stop();
				ezScreenHelper = null;
			}
			Log.e("MainActivity", "Uncaught exception is: ", e);
			defaultExceptionHandler.uncaughtException(t, e);
		}

	};

	/**
	 * Runs the POST off the UI thread and maps the reply to 1 when isEnable is true, 2 when it is
	 * false or missing, and 0 on any network or parse failure; onPostExecute applies the result on
	 * the UI thread.
	 */
	class ServiceQueryTask extends AsyncTask<String, Object, Integer> {

		HttpResponse response;
		HttpClient client;

		@Override
		protected Integer doInBackground(String... params) {
			return queryService(params);
		}

		@Override
		protected void onPostExecute(Integer state) {
			client.getConnectionManager().shutdown();
			handleResult(state);
		}

		@Override
		protected void onPreExecute() {
			// The client is created here and shut down in onPostExecute, so each task owns one
			// client for one request; only the 5-second connect timeout is set.
			client = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(client.getParams(), 5000);
		}

		protected Integer queryService(String... params) {
			final String url = params[0];
			final String json = params[1];
			HttpPost post = new HttpPost(url);
			try {
				StringEntity se = new StringEntity(json);
				se.setContentType(
						new BasicHeader("Content-Type", "application/json"));
				post.setEntity(se);
				response = client.execute(post);
				String result="";
				if(response!=null){
					InputStream in=response.getEntity().getContent();
					try {
						// The body is read as ISO-8859-1 through a reader with an 8-character
						// buffer, and a newline is added after each line before the JSON is
						// parsed.
						BufferedReader reader = new BufferedReader(new InputStreamReader(in, "iso-8859-1"), 8);
						StringBuilder sb = new StringBuilder();
						String line = null;
						while ((line = reader.readLine()) != null) {
							sb.append(line + "\n");
						}
						in.close();
						result = sb.toString();
						JSONObject resultObject = new JSONObject(result);
						if (resultObject.optBoolean("isEnable", false)) {
							return 1;
						}
						else {
							return 2;
						}
					} catch (Exception e) {
						Log.e("MainActivity", "Error converting result "+e.toString());
					}
				}
			} catch (final UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (final ClientProtocolException e) {
				e.printStackTrace();
			} catch (final IOException e) {
				e.printStackTrace();
			}
			return 0;
		}

		/**
		 * Status 1 shows deviceLabel and starts services with the loader's flags, leaving the
		 * progress visible for the initialization listeners to hide; status 2 asks for an update;
		 * any other value clears the SSID and shows the offline message.
		 */
		protected void handleResult(Integer status){
			if (status == 1) {
				if (serviceNameView != null) {
					serviceNameView.setText(deviceLabel);
				}
				applyServiceState(adsImageLoader.isDeviceEnabled(),
						adsImageLoader.isAirPlayEnabled(),
						adsImageLoader.isProjectorEnabled());
			}
			else if (status == 2) {
				hideProgress();
				if (serviceNameView != null) {
					serviceNameView.setText("To use EZScreen, please update to the latest version.");
				}
			}
			else {
				hideProgress();
				TextView ssid = findViewById(R.id.ssid_text);
				ssid.setText("");
				if (serviceNameView != null) {
					serviceNameView.setText("EZCast screen activation requires internet access");
				}
			}
		}
	}
}
