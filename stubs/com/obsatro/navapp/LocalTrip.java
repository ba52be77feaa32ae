// Stand-in for the obsatro navigation app's client API (NavApp).
package com.obsatro.navapp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A trip planned by LocalTripManager.
 */
class LocalTrip implements Trip {

	private final Routeable mDestination;
	private final List<Routeable> mWayPoints;

	LocalTrip(Routeable destination, List<Routeable> wayPoints) {
		mDestination = destination;
		mWayPoints = Collections.unmodifiableList(new ArrayList<Routeable>(wayPoints));
	}

	@Override
	public Routeable getDestination() {
		return mDestination;
	}

	@Override
	public List<Routeable> getWayPoints() {
		return mWayPoints;
	}
}
