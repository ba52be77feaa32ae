// Stand-in for the obsatro navigation app's client API (NavApp).
package com.obsatro.navapp;

/**
 * Hears the errors of a NavAppClient.
 */
public interface ErrorCallback {

	void onError(NavAppError error);
}
