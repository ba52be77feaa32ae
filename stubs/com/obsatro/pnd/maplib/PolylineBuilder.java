// Stand-in for the obsatro map library (maplib).
package com.obsatro.pnd.maplib;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the points and z-index of a {@link Polyline}.
 */
public class PolylineBuilder {

	private final List<Location> mPoints = new ArrayList<Location>();
	private int mZIndex = 0;

	public PolylineBuilder() {
	}

	public PolylineBuilder add(double latitude, double longitude) {
		Location point = new Location(AbstractMapController.PROVIDER);
		point.setLatitude(latitude);
		point.setLongitude(longitude);
		mPoints.add(point);
		return this;
	}

	public PolylineBuilder zIndex(int zIndex) {
		mZIndex = zIndex;
		return this;
	}

	public Polyline build() {
		return new Polyline(mPoints, mZIndex);
	}
}
