// Stand-in for the Sygic navigation app's remote API.
package com.sygic.sdk.remoteapi.model;

/**
 * Summary of the route being navigated.
 */
public class RouteInfo {

	private final int totalDistance;

	public RouteInfo(int totalDistance) {
		this.totalDistance = totalDistance;
	}

	/** Length of the route in metres; 0 when there is no route. */
	public int getTotalDistance() {
		return totalDistance;
	}
}
