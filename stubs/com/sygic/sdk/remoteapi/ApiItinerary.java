// Stand-in for the Sygic navigation app's remote API.
package com.sygic.sdk.remoteapi;

import com.sygic.sdk.remoteapi.exception.GeneralException;
import com.sygic.sdk.remoteapi.model.StopOffPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Named itineraries kept by the navigation app. Every call needs the service connected; maxTime
 * is the wait limit in ms of the remote call.
 */
public class ApiItinerary {

	private static final Map<String, ArrayList<StopOffPoint>> sItineraries = new HashMap<String, ArrayList<StopOffPoint>>();

	private ApiItinerary() {
	}

	/** Stores the points under name, replacing an itinerary of the same name. */
	public static void addItinerary(ArrayList<StopOffPoint> points, String name, int maxTime) throws GeneralException {
		Api.checkConnected();
		synchronized (sItineraries) {
			sItineraries.put(name, new ArrayList<StopOffPoint>(points));
		}
	}

	/** Makes the itinerary name the route being navigated. */
	public static void setRoute(String name, int flags, int maxTime) throws GeneralException {
		ArrayList<StopOffPoint> points = getItineraryList(name, maxTime);
		ApiNavigation.setRoute(points);
	}

	/** A copy of the points stored under name. */
	public static ArrayList<StopOffPoint> getItineraryList(String name, int maxTime) throws GeneralException {
		Api.checkConnected();
		synchronized (sItineraries) {
			ArrayList<StopOffPoint> points = sItineraries.get(name);
			if (points == null) {
				throw new GeneralException("No itinerary " + name);
			}
			return new ArrayList<StopOffPoint>(points);
		}
	}
}
