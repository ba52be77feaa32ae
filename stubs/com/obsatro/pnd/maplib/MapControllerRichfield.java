// Stand-in for the obsatro map library (maplib).
package com.obsatro.pnd.maplib;

import android.content.Context;

import com.obsatro.mapviewer2.MapViewer2Wrapper;

/**
 * Map controller of the Richfield renderer. The renderer ({@link MapViewer2Wrapper}) draws
 * nothing; the map state lives in this controller. The view passes its size through
 * {@link #setViewDimensions(int, int)}.
 */
public class MapControllerRichfield extends AbstractMapController {

	private final MapViewer2Wrapper mMapViewer = new MapViewer2Wrapper();

	/** The Richfield renderer needs no native set-up here, so it is always usable. */
	public static boolean isRichfieldCapable() {
		return true;
	}

	/**
	 * @param reflectionPort port of the renderer's debug reflection, -1 for none.
	 */
	public MapControllerRichfield(Context context, int reflectionPort) {
		super(context);
	}

	public MapViewer2Wrapper getMapViewer() {
		return mMapViewer;
	}

	/** The map view's width and height in pixels. */
	public void setViewDimensions(int width, int height) {
		setViewSize(width, height);
	}
}
