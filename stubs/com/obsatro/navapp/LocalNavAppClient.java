// Stand-in for the obsatro navigation app's client API (NavApp).
package com.obsatro.navapp;

/**
 * The client made by NavAppClient.Factory.
 */
class LocalNavAppClient implements NavAppClient {

	private final LocalTripManager mTripManager = new LocalTripManager();

	@Override
	public TripManager getTripManager() {
		return mTripManager;
	}

	@Override
	public Routeable makeRouteable(double latitude, double longitude) {
		return new LocalRouteable(latitude, longitude);
	}
}
