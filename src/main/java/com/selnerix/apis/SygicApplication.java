package com.selnerix.apis;

import com.sygic.sdk.remoteapi.ApiCallback;

/**
 * State of the link to the Sygic navigation service. MainData keeps one instance, but the flags are
 * static: SygicApiCallback sets them through that instance and MainActivity reads them statically.
 */
public class SygicApplication {

	/** Name of the itinerary the app creates in Sygic. */
	public static final String MYROUTENAME = "selnerixroute";

	/** True while the Sygic app runs (event 1010 until event 1100). */
	public static volatile boolean sRunning = false;

	private static volatile boolean sService = false;

	/** True while the Sygic service is connected. */
	public static boolean isService() {
		return sService;
	}

	public void setService(boolean connected) {
		sService = connected;
	}

	/**
	 * What the Sygic glue needs from the activity that hosts it.
	 */
	public interface SygicActivityResolver {

		void setTabsState(boolean enabled);

		boolean isAppStarted(int flags);

		boolean isServiceConnected();

		void addInvisibleViapoint(int lon, int lat);

		void addItin(int stepto, int lon, int lat, int arg3);

		void addVisibleViapoint(int lon, int lat);

		ApiCallback getApiCallback();

		void bringToBackg(long delay);
	}
}
