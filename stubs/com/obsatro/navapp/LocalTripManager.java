// Stand-in for the obsatro navigation app's client API (NavApp).
package com.obsatro.navapp;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the progress listeners. The plan listener of a planned trip hears PLAN_OK on the main
 * thread.
 */
class LocalTripManager implements TripManager {

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<Trip.ProgressListener> mProgressListeners = new CopyOnWriteArrayList<Trip.ProgressListener>();

	@Override
	public void registerTripProgressListener(Trip.ProgressListener listener) {
		if (!mProgressListeners.contains(listener)) {
			mProgressListeners.add(listener);
		}
	}

	@Override
	public void planTrip(Routeable destination, Trip.PlanListener listener) {
		planTrip(destination, new ArrayList<Routeable>(), listener);
	}

	@Override
	public void planTrip(Routeable destination, List<Routeable> wayPoints, final Trip.PlanListener listener) {
		final Trip trip = new LocalTrip();
		if (listener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onTripPlanResult(trip, Trip.PlanResult.PLAN_OK);
				}
			});
		}
	}
}
