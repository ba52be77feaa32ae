// Stand-in for the obsatro map library (maplib).
package com.obsatro.pnd.maplib;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A line through positions, built with {@link PolylineBuilder}. Lines with a higher z-index lie on
 * top.
 */
public class Polyline implements Renderable {

	private final List<Location> mPoints;
	private final int mZIndex;
	private volatile float mWidth = 1f;

	Polyline(List<Location> points, int zIndex) {
		mPoints = Collections.unmodifiableList(new ArrayList<Location>(points));
		mZIndex = zIndex;
	}

	public List<Location> getPoints() {
		return mPoints;
	}

	public int getZIndex() {
		return mZIndex;
	}

	/** Colour as ARGB; nothing is drawn, so it is not kept. */
	public void setColor(int color) {
	}

	/** Width in pixels. */
	public float getWidth() {
		return mWidth;
	}

	public void setWidth(float width) {
		mWidth = width;
	}
}
