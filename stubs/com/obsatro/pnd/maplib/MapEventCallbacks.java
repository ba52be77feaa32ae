// Stand-in for the obsatro map library (maplib).
package com.obsatro.pnd.maplib;

/**
 * Hears when a map controller becomes usable and when it goes away.
 */
public interface MapEventCallbacks {

	void onMapConnected(MapController mapController);

	void onMapDisconnected();
}
