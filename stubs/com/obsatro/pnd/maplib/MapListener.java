// Stand-in for the obsatro map library (maplib).
package com.obsatro.pnd.maplib;

/**
 * Hears the touches on the map and what they hit.
 */
public interface MapListener {

	enum TouchType {
		TAP,
		DOUBLE_TAP,
		LONG_PRESS,
		LONG_PRESS_RELEASE
	}

	void onRenderableSelected(Renderable renderable, int x, int y, TouchType touchType);

	/** A drag to (x,y), moved by (changeX,changeY) since the last one. */
	void onDrag(int x, int y, int changeX, int changeY);

	void onMapTouched(int x, int y, TouchType touchType);

	void onMarkerSelected(Marker marker, TouchType touchType);
}
