/*
 * Works as a bound service: a client sends MSG_DOWNLOAD with the URL in obj and its own Messenger
 * in replyTo. Each request runs on its own thread, saves the body in the app's external files
 * directory under the URL's last path segment, reports MSG_PROGRESS with the percent in arg1 while
 * bytes arrive, then starts the package installer and sends MSG_DONE. Any exception instead sends
 * MSG_FAILED with the exception's text in obj.
 */
package com.teltetix.ezcastrx.update;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads a package (MSG_DOWNLOAD, obj = URL) and hands it to the system installer, replying as it goes. */
public class DownloadService extends Service {
	public static final int MSG_DONE = 444000;
	public static final int MSG_FAILED = 444001;
	public static final int MSG_PROGRESS = 444002;
	public static final int MSG_DOWNLOAD = 444003;

	/**
	 * Handler() takes the looper of the thread that builds the service, the main thread for a
	 * service; codes other than MSG_DOWNLOAD are ignored.
	 */
	private final Messenger messenger = new Messenger(new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_DOWNLOAD) {
				download((String) msg.obj, msg.replyTo);
			}
		}
	});

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	private void download(final String url, final Messenger client) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// A second download with the same last segment overwrites the earlier file.
					File file = new File(getExternalFilesDir(null), Uri.parse(url).getLastPathSegment());
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					// -1 when the server gives no length, and then no progress is ever reported.
					long length = connection.getContentLength();
					InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(file);
					try {
						byte[] buffer = new byte[8192];
						long done = 0;
						for (int n; (n = in.read(buffer)) != -1; ) {
							out.write(buffer, 0, n);
							done += n;
							if (length > 0) {
								// Percent of bytes so far, e.g. 4096 of 8192 gives 50; computed in
								// long so done * 100 cannot overflow, and sent after every chunk,
								// so one value can repeat.
								reply(client, Message.obtain(null, MSG_PROGRESS, (int) (done * 100 / length), 0));
							}
						}
					} finally {
						// Both streams close before the installer starts, so it sees the complete
						// file.
						out.close();
						in.close();
					}
					Intent install = new Intent(Intent.ACTION_VIEW);
					install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
					// Required because startActivity is called from a Service, which has no task
					// of its own.
					install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(install);
					reply(client, Message.obtain(null, MSG_DONE));
				} catch (Exception e) {
					// obj is a String: the exception's class and message, e.g. a failed fetch of a
					// missing file gives a text that names it.
					reply(client, Message.obtain(null, MSG_FAILED, e.toString()));
				}
			}
		}).start();
	}

	/**
	 * A client that has gone away makes send fail; the failure is only printed and the download
	 * carries on.
	 */
	private static void reply(Messenger client, Message message) {
		try {
			client.send(message);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
