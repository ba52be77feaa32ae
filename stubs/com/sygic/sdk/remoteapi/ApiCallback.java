// Stand-in for the Sygic navigation app's remote API.
package com.sygic.sdk.remoteapi;

/**
 * Receives the connection state of the navigation service and the events it sends.
 */
public interface ApiCallback {

	void onServiceConnected();

	void onServiceDisconnected();

	void onEvent(int event, String data);
}
