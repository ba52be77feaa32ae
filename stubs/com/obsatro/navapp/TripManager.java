// Stand-in for the obsatro navigation app's client API (NavApp).
package com.obsatro.navapp;

import java.util.List;

/**
 * Plans trips and reports their progress.
 */
public interface TripManager {

	void registerTripProgressListener(Trip.ProgressListener listener);

	void planTrip(Routeable destination, Trip.PlanListener listener);

	void planTrip(Routeable destination, List<Routeable> wayPoints, Trip.PlanListener listener);
}
