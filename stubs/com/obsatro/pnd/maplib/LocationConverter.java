// Stand-in for the obsatro map library (maplib).
package com.obsatro.pnd.maplib;

import android.graphics.Point;
import android.location.Location;

/**
 * Converts between screen pixels of the map view and positions, in the Web-Mercator projection:
 * at zoom level z the world is 256 * 2^z pixels wide and high, and the map centre lies in the
 * middle of the view.
 */
public class LocationConverter {

	/** World size in pixels at zoom level 0. */
	static final double TILE_SIZE = 256.0;

	/** Latitudes beyond this lie outside the square Web-Mercator world. */
	static final double MAX_LATITUDE = 85.0511287798066;

	private final AbstractMapController mController;

	LocationConverter(AbstractMapController controller) {
		mController = controller;
	}

	/** The screen pixel showing the position; it may lie outside the view. */
	public Point locationToPixel(double latitude, double longitude) {
		View view = new View(mController);
		double dx = longitudeToX(longitude) - view.centerX;
		// The shorter way round the world.
		if (dx > 0.5) {
			dx -= 1.0;
		} else if (dx < -0.5) {
			dx += 1.0;
		}
		double dy = latitudeToY(latitude) - view.centerY;
		return new Point((int)Math.round(view.width / 2.0 + dx * view.worldSize),
			(int)Math.round(view.height / 2.0 + dy * view.worldSize));
	}

	/** The position shown at the screen pixel. */
	public Location pixelToLocation(int x, int y) {
		View view = new View(mController);
		double worldX = view.centerX + (x - view.width / 2.0) / view.worldSize;
		double worldY = view.centerY + (y - view.height / 2.0) / view.worldSize;
		Location location = new Location(AbstractMapController.PROVIDER);
		location.setLatitude(yToLatitude(worldY));
		location.setLongitude(xToLongitude(worldX));
		return location;
	}

	/** World size in pixels at the zoom level. */
	static double worldSize(int zoomLevel) {
		return Math.scalb(TILE_SIZE, zoomLevel);
	}

	/** Longitude to the world's x in [0,1], west to east. */
	static double longitudeToX(double longitude) {
		return (longitude + 180.0) / 360.0;
	}

	/** Latitude to the world's y in [0,1], north to south. */
	static double latitudeToY(double latitude) {
		double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
		double sin = Math.sin(Math.toRadians(lat));
		return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
	}

	/** The world's x to a longitude in [-180,180); x wraps round the world. */
	static double xToLongitude(double x) {
		double wrapped = x - Math.floor(x);
		return wrapped * 360.0 - 180.0;
	}

	/** The world's y to a latitude; y is held in [0,1]. */
	static double yToLatitude(double y) {
		double held = Math.max(0.0, Math.min(1.0, y));
		return 90.0 - 360.0 * Math.atan(Math.exp((held - 0.5) * 2.0 * Math.PI)) / Math.PI;
	}

	/**
	 * The controller's view at one moment: centre in world units, world size in pixels, view size.
	 */
	static final class View {
		final double centerX;
		final double centerY;
		final double worldSize;
		final int width;
		final int height;

		View(AbstractMapController controller) {
			synchronized (controller) {
				centerX = longitudeToX(controller.getCenterLongitude());
				centerY = latitudeToY(controller.getCenterLatitude());
				worldSize = worldSize(controller.getZoomLevel());
				width = controller.getViewWidth();
				height = controller.getViewHeight();
			}
		}
	}
}
