// Stand-in for the obsatro map library (maplib).
package com.obsatro.pnd.maplib;

import android.location.Location;

/**
 * Checks on positions.
 */
public final class MapUtils {

	private MapUtils() {
	}

	/** Latitude in [-90,90] and longitude in [-180,180]; NaN is invalid. */
	public static boolean isValidLocation(double latitude, double longitude) {
		return latitude >= -90.0 && latitude <= 90.0 && longitude >= -180.0 && longitude <= 180.0;
	}

	/** A non-null location with a valid latitude and longitude. */
	public static boolean isValidLocation(Location location) {
		return location != null && isValidLocation(location.getLatitude(), location.getLongitude());
	}
}
