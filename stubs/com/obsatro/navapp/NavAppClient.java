// Stand-in for the obsatro navigation app's client API (NavApp).
package com.obsatro.navapp;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Client of the navigation app. It answers the trips the app plans through the listeners it is
 * given; nothing is sent to a real navigation app.
 */
public interface NavAppClient {

	TripManager getTripManager();

	Routeable makeRouteable(double latitude, double longitude);

	final class Factory {

		/** Package of the navigation app the client talks to. */
		static final String NAVAPP_PACKAGE = "com.obsatro.navpad.navapp";

		private Factory() {
		}

		/**
		 * Makes a client. Throws IllegalStateException when the navigation app is not installed;
		 * errorCallback hears later errors.
		 */
		public static NavAppClient make(Context context, ErrorCallback errorCallback) {
			try {
				context.getPackageManager().getPackageInfo(NAVAPP_PACKAGE, 0);
			} catch (PackageManager.NameNotFoundException e) {
				throw new IllegalStateException("Cannot connect to " + NAVAPP_PACKAGE + ", is NavApp installed?", e);
			}
			return new LocalNavAppClient();
		}
	}
}
