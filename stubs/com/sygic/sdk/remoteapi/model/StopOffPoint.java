// Stand-in for the Sygic navigation app's remote API.
package com.sygic.sdk.remoteapi.model;

/**
 * One point of an itinerary. Point types: 3 start, 1 via point, 2 finish.
 */
public class StopOffPoint {

	private Position location;
	private int pointType;

	public StopOffPoint() {
	}

	public void setLocation(Position location) {
		this.location = location;
	}

	public Position getLocation() {
		return location;
	}

	public void setPointType(int pointType) {
		this.pointType = pointType;
	}

	public int getPointType() {
		return pointType;
	}
}
