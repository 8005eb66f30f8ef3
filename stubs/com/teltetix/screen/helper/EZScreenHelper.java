package com.teltetix.screen.helper;

import android.app.Activity;
import android.view.TextureView;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gms.analytics.k;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the screen receiver library (the AirPlay and projector services and their renderer), which is not
 * rebuilt: each service it starts is a TCP listener on the loopback address, and a sender that connects is a session.
 */
public class EZScreenHelper {
	public static final int SERVICE_PROJECTOR = 1;
	public static final int SERVICE_AIRPLAY = 2;
	public static final int PROJECTOR_PORT = 7100;
	public static final int AIRPLAY_PORT = 7000;

	public interface ServiceStateListener {
		void onSessionStateChanged(int state);

		void onSessionStarted();

		void onSessionEnded();
	}

	public interface InitializationListener {
		void onInitializationFailed(int service, Exception e);

		void onInitialized(int services);
	}

	public interface StreamingErrorListener {
		void onStreamingFailed(int service);
	}

	private final List<Closeable> sockets = new CopyOnWriteArrayList<Closeable>();
	private final List<Thread> acceptThreads = new CopyOnWriteArrayList<Thread>();
	private ServiceStateListener serviceStateListener;
	private InitializationListener initializationListener;
	private StreamingErrorListener streamingErrorListener;

	public EZScreenHelper(Activity activity, String deviceId, ViewGroup composeView, WebView webView,
			TextureView textureView, ViewGroup musicView, int supportedServices) {
	}

	public void setTracker(k tracker) {
	}

	public void setServiceStateListener(ServiceStateListener listener) {
		serviceStateListener = listener;
	}

	public void setInitializationListener(InitializationListener listener) {
		initializationListener = listener;
	}

	public void setStreamingErrorListener(StreamingErrorListener listener) {
		streamingErrorListener = listener;
	}

	/** Starts each service of the services bits that its flag enables, on a thread of its own. */
	public void startServices(final int services, final boolean airPlayEnabled, final boolean projectorEnabled) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int started = 0;
				for (int service : new int[] {SERVICE_PROJECTOR, SERVICE_AIRPLAY}) {
					boolean enabled = service == SERVICE_AIRPLAY ? airPlayEnabled : projectorEnabled;
					if ((services & service) == 0 || !enabled) {
						continue;
					}
					try {
						int port = service == SERVICE_AIRPLAY ? AIRPLAY_PORT : PROJECTOR_PORT;
						ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
						sockets.add(listener);
						accept(service, listener);
						started |= service;
					} catch (IOException e) {
						initializationListener.onInitializationFailed(service, e);
					}
				}
				initializationListener.onInitialized(started);
			}
		}).start();
	}

	private void accept(final int service, final ServerSocket listener) {
		Thread acceptThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						Socket sender = listener.accept();
						sockets.add(sender);
						runSession(service, sender);
					}
				} catch (IOException closed) {
					// stop() closed the listener
				}
			}
		});
		acceptThreads.add(acceptThread);
		acceptThread.start();
	}

	private void runSession(final int service, final Socket sender) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				serviceStateListener.onSessionStateChanged(1);
				serviceStateListener.onSessionStarted();
				try {
					InputStream in = sender.getInputStream();
					byte[] buffer = new byte[8192];
					while (in.read(buffer) != -1) {
						// the renderer is not rebuilt: the stream is read and dropped
					}
				} catch (IOException e) {
					if (!sender.isClosed()) {
						streamingErrorListener.onStreamingFailed(service);
					}
				}
				close(sender);
				serviceStateListener.onSessionStateChanged(0);
				serviceStateListener.onSessionEnded();
			}
		}).start();
	}

	/** Closes the listeners and sessions, and returns once the listeners' ports are free. */
	public void stop() {
		for (Closeable socket : sockets) {
			close(socket);
		}
		for (Thread acceptThread : acceptThreads) {
			try {
				acceptThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			acceptThreads.remove(acceptThread);
		}
	}

	private void close(Closeable socket) {
		sockets.remove(socket);
		try {
			socket.close();
		} catch (IOException ignored) {
		}
	}
}
