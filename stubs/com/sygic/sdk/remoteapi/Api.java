// Stand-in for the Sygic navigation app's remote API.
package com.sygic.sdk.remoteapi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.sygic.sdk.remoteapi.exception.GeneralException;

/**
 * Link to the navigation app's service. Nothing is bound: connect() succeeds when the service
 * named in init() is installed, and the callback then hears onServiceConnected on the main
 * thread. The navigation app's own state (running) is kept here; which app is in front is not.
 */
public class Api {

	/** Event sent to a registered callback when the navigation app starts. */
	private static final int EVENT_APP_STARTED = 1010;

	private static Api sInstance;

	private static volatile boolean sAppRunning = false;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private Context mContext;
	private String mAppPackage;
	private String mServiceClass;
	private ApiCallback mCallback;
	private boolean mConnected = false;
	private boolean mCallbackRegistered = false;

	private Api() {
	}

	/**
	 * Sets up the link to the service serviceClass in appPackage. A second call updates the same
	 * instance.
	 */
	public static synchronized Api init(Context context, String appPackage, String serviceClass, ApiCallback callback) {
		if (sInstance == null) {
			sInstance = new Api();
		}
		sInstance.mContext = context;
		sInstance.mAppPackage = appPackage;
		sInstance.mServiceClass = serviceClass;
		sInstance.mCallback = callback;
		return sInstance;
	}

	/** The instance made by init(), null before. */
	public static synchronized Api getInstance() {
		return sInstance;
	}

	/** Whether the navigation app runs; maxTime is the wait limit in ms of the remote call. */
	public static boolean isApplicationRunning(int maxTime) throws GeneralException {
		checkConnected();
		return sAppRunning;
	}

	/** Throws unless the service is connected. */
	static void checkConnected() throws GeneralException {
		Api api = getInstance();
		if (api == null || !api.isConnected()) {
			throw new GeneralException("Service not connected");
		}
	}

	private synchronized boolean isConnected() {
		return mConnected;
	}

	/**
	 * Connects when the service is installed; the callback hears onServiceConnected on the main
	 * thread. Without the service nothing happens, as a failed bind.
	 */
	public void connect() {
		synchronized (this) {
			if (mConnected) {
				return;
			}
			Intent service = new Intent().setClassName(mAppPackage, mServiceClass);
			if (mContext.getPackageManager().resolveService(service, 0) == null) {
				return;
			}
			mConnected = true;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				ApiCallback callback;
				synchronized (Api.this) {
					if (!mConnected) {
						return;
					}
					callback = mCallback;
				}
				if (callback != null) {
					callback.onServiceConnected();
				}
			}
		});
	}

	/** Drops the link. As with an unbind, the callback is not told. */
	public synchronized void disconnect() {
		mConnected = false;
		mCallbackRegistered = false;
	}

	/** Lets the callback receive the events of the navigation app. */
	public synchronized void registerCallback() throws RemoteException {
		if (!mConnected) {
			throw new RemoteException("Service not connected");
		}
		mCallbackRegistered = true;
	}

	public synchronized void unregisterCallback() throws RemoteException {
		if (!mConnected) {
			throw new RemoteException("Service not connected");
		}
		mCallbackRegistered = false;
	}

	public synchronized boolean isAppRunning() throws RemoteException {
		if (!mConnected) {
			throw new RemoteException("Service not connected");
		}
		return sAppRunning;
	}

	/**
	 * Starts the navigation app if it is not running (a registered callback then gets the
	 * app-started event); bringToForeground changes nothing here.
	 */
	public void show(boolean bringToForeground) throws GeneralException {
		final ApiCallback callback;
		synchronized (this) {
			checkConnected();
			boolean started = !sAppRunning;
			sAppRunning = true;
			callback = started && mCallbackRegistered ? mCallback : null;
		}
		if (callback != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					callback.onEvent(EVENT_APP_STARTED, "");
				}
			});
		}
	}

	/** Only checks the link: which app is in front is not kept here. */
	public synchronized void bringApplicationToBackground() throws GeneralException {
		checkConnected();
	}
}
