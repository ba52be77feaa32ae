// Stand-in for the Sygic navigation app's remote API.
package com.sygic.sdk.remoteapi.model;

/**
 * A WGS84 position in integer coordinates: degrees times 100000, x is the longitude and y the
 * latitude.
 */
public class Position {

	private int x;
	private int y;

	public Position(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
}
