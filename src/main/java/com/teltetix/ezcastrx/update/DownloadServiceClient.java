/*
 * Binds the given service with BIND_AUTO_CREATE, wraps its binder in a Messenger once connected
 * and then sends MSG_CONNECTED to the handler. send must wait for that message: before it, or
 * after a disconnect, service is null and send throws NullPointerException. Each sent message
 * carries the handler as replyTo, so the service's answers arrive on the same handler.
 */
package com.teltetix.ezcastrx.update;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/** Binds a Messenger service; the handler hears MSG_CONNECTED once bound, then the service's replies. */
public class DownloadServiceClient {
	public static final int MSG_CONNECTED = 333000;

	private final Context context;
	private final Class<?> serviceClass;
	private final Handler handler;
	private Messenger service;
	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = new Messenger(binder);
			// Sent after service is set, so the handler may call send as soon as it gets this
			// message.
			handler.sendEmptyMessage(MSG_CONNECTED);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Android calls this when the service's process dies, not on unbind(); the binding
			// stays and may connect again.
			service = null;
		}
	};

	public DownloadServiceClient(Context context, Class<?> serviceClass, Handler handler) {
		this.context = context;
		this.serviceClass = serviceClass;
		this.handler = handler;
	}

	public void bind() {
		context.bindService(new Intent(context, serviceClass), connection, Context.BIND_AUTO_CREATE);
	}

	public void send(Message message) throws RemoteException {
		// A new Messenger each time, but all of them deliver to the same handler.
		message.replyTo = new Messenger(handler);
		service.send(message);
	}

	public void unbind() {
		// Android throws IllegalArgumentException when this connection was never bound.
		context.unbindService(connection);
	}
}
