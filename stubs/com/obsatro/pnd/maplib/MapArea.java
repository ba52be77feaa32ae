// Stand-in for the obsatro map library (maplib).
package com.obsatro.pnd.maplib;

/**
 * An area between two opposite corners; the map's own areas give the north-west corner first and
 * the south-east corner second.
 */
public class MapArea {

	private final double mLatitudeFirst;
	private final double mLongitudeFirst;
	private final double mLatitudeSecond;
	private final double mLongitudeSecond;

	public MapArea(double latitudeFirst, double longitudeFirst, double latitudeSecond, double longitudeSecond) {
		mLatitudeFirst = latitudeFirst;
		mLongitudeFirst = longitudeFirst;
		mLatitudeSecond = latitudeSecond;
		mLongitudeSecond = longitudeSecond;
	}

	public double getLatitudeFirst() {
		return mLatitudeFirst;
	}

	public double getLongitudeFirst() {
		return mLongitudeFirst;
	}

	public double getLatitudeSecond() {
		return mLatitudeSecond;
	}

	public double getLongitudeSecond() {
		return mLongitudeSecond;
	}
}
