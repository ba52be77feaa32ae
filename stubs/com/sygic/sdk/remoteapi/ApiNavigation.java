// Stand-in for the Sygic navigation app's remote API.
package com.sygic.sdk.remoteapi;

import com.sygic.sdk.remoteapi.exception.GeneralException;
import com.sygic.sdk.remoteapi.model.Position;
import com.sygic.sdk.remoteapi.model.RouteInfo;
import com.sygic.sdk.remoteapi.model.StopOffPoint;

import java.util.ArrayList;

/**
 * The route the navigation app navigates. Its length is the sum of the great-circle distances
 * between its points.
 */
public class ApiNavigation {

	private static final double EARTH_RADIUS_M = 6371000.0;

	/** Position units per degree. */
	private static final double UNITS_PER_DEGREE = 100000.0;

	private static ArrayList<StopOffPoint> sRoute = null;

	private ApiNavigation() {
	}

	static synchronized void setRoute(ArrayList<StopOffPoint> points) {
		sRoute = points;
	}

	/** Info on the current route; a distance of 0 when there is none. */
	public static RouteInfo getRouteInfo(boolean extended, int maxTime) throws GeneralException {
		Api.checkConnected();
		ArrayList<StopOffPoint> route;
		synchronized (ApiNavigation.class) {
			route = sRoute;
		}
		double distance = 0;
		if (route != null) {
			Position previous = null;
			for (StopOffPoint point : route) {
				Position position = point.getLocation();
				if (position == null) {
					continue;
				}
				if (previous != null) {
					distance += distance(previous, position);
				}
				previous = position;
			}
		}
		return new RouteInfo((int)Math.round(distance));
	}

	/** Great-circle distance in metres. */
	private static double distance(Position a, Position b) {
		double lat1 = Math.toRadians(a.getY() / UNITS_PER_DEGREE);
		double lat2 = Math.toRadians(b.getY() / UNITS_PER_DEGREE);
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians((b.getX() - a.getX()) / UNITS_PER_DEGREE);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1.0, Math.sqrt(h)));
	}
}
