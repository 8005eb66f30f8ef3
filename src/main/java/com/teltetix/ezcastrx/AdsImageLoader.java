/*
 * Fetches a JSON answer from requestUrl and then the image named by its image_url, on a worker
 * thread, and keeps both: the image as key + ".img" in the app's files directory and the answer's
 * text under key in the named preferences file. The answer is saved only after the image file is
 * written, so a load that fails at the image keeps the earlier answer. The outcome reaches the
 * listener on the main thread. Each getter parses the saved answer again and falls back to a
 * default while nothing usable is saved.
 */
package com.teltetix.ezcastrx;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Loads the device's configuration and image from the server and keeps the last ones loaded. */
public class AdsImageLoader {
	/**
	 * Both callbacks run on the main thread; onLoaded gets the same URL the answer was fetched
	 * from.
	 */
	public interface AdsLoadListener {
		void onLoaded(String requestUrl);

		void onLoadFailed();
	}

	private final Context context;
	private final SharedPreferences preferences;
	private final String key;
	private final String requestUrl;
	/**
	 * Bound to the main looper, so listener callbacks never run on the load thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Read when the result is posted, not when load starts, so a listener set during a load still
	 * hears its outcome; while it is null the outcome is dropped.
	 */
	private AdsLoadListener listener;

	public AdsImageLoader(Context context, String prefsName, String key, String requestUrl) {
		this.context = context;
		this.preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		this.key = key;
		this.requestUrl = requestUrl;
	}

	public void setListener(AdsLoadListener listener) {
		this.listener = listener;
	}

	public void load() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean loaded = false;
				try {
					// An HTTP error, text that is not JSON or an answer without image_url all end
					// in the catch below and give onLoadFailed.
					JSONObject answer = new JSONObject(new String(fetch(requestUrl), "UTF-8"));
					byte[] image = fetch(answer.getString("image_url"));
					FileOutputStream out = new FileOutputStream(getImageFile());
					try {
						out.write(image);
					} finally {
						out.close();
					}
					// commit writes synchronously, which is acceptable on this worker thread;
					// placed after the image write so the answer is only saved once its image is
					// in place.
					preferences.edit().putString(key, answer.toString()).commit();
					loaded = true;
				} catch (Exception e) {
					Log.e("AdsImageLoader", "Load failed: " + requestUrl, e);
				}
				final boolean success = loaded;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (listener == null) {
							return;
						}
						if (success) {
							listener.onLoaded(requestUrl);
						} else {
							listener.onLoadFailed();
						}
					}
				});
			}
		}).start();
	}

	private static byte[] fetch(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Any status other than 200, even another 2xx, throws; e.g. a 404 gives the message
			// "HTTP 404: " followed by the URL.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + ": " + url);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				bytes.write(buffer, 0, n);
			}
			return bytes.toByteArray();
		} finally {
			connection.disconnect();
		}
	}

	private File getImageFile() {
		return new File(context.getFilesDir(), key + ".img");
	}

	private JSONObject getStoredAnswer() {
		try {
			// Nothing saved gives "{}" and so an empty object; saved text that does not parse also
			// gives an empty object, so every getter then returns its default.
			return new JSONObject(preferences.getString(key, "{}"));
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	public Drawable getImageDrawable() {
		File imageFile = getImageFile();
		return imageFile.exists() ? new BitmapDrawable(context.getResources(), imageFile.getPath()) : null;
	}

	public String getTargetCodes() {
		// null while no answer is saved or the answer has no target_codes.
		return getStoredAnswer().optString("target_codes", null);
	}

	public String getDownloadUrl() {
		return getStoredAnswer().optString("download_url", null);
	}

	public boolean isDeviceEnabled() {
		// Defaults to true, as do the two flags below: only a saved answer that sets the flag to
		// false turns it off.
		return getStoredAnswer().optBoolean("device_enabled", true);
	}

	public boolean isAirPlayEnabled() {
		return getStoredAnswer().optBoolean("airplay_enabled", true);
	}

	public boolean isProjectorEnabled() {
		return getStoredAnswer().optBoolean("projector_enabled", true);
	}
}
