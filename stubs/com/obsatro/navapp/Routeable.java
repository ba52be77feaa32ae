// Stand-in for the obsatro navigation app's client API (NavApp).
package com.obsatro.navapp;

/**
 * A place a trip can lead to or over.
 */
public interface Routeable {

	double getLatitude();

	double getLongitude();
}
