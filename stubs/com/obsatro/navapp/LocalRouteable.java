// Stand-in for the obsatro navigation app's client API (NavApp).
package com.obsatro.navapp;

/**
 * A position made by NavAppClient.makeRouteable.
 */
class LocalRouteable implements Routeable {

	private final double mLatitude;
	private final double mLongitude;

	LocalRouteable(double latitude, double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}

	@Override
	public double getLatitude() {
		return mLatitude;
	}

	@Override
	public double getLongitude() {
		return mLongitude;
	}
}
