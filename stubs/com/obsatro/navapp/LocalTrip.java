// Stand-in for the obsatro navigation app's client API (NavApp).
package com.obsatro.navapp;

/**
 * A trip planned by LocalTripManager.
 */
class LocalTrip implements Trip {
}
