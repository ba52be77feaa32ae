// Stand-in for the obsatro navigation app's client API (NavApp).
package com.obsatro.navapp;

/**
 * A planned trip: a destination reached over way points.
 */
public interface Trip {

	enum PlanResult {
		PLAN_OK
	}

	interface PlanListener {
		void onTripPlanResult(Trip trip, PlanResult result);
	}

	interface ProgressListener {
		void onTripProgress(Trip trip, long remainingTime, int remainingDistance);

		void onTripArrival(Trip trip);
	}
}
