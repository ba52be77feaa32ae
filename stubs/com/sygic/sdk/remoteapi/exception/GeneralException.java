// Stand-in for the Sygic navigation app's remote API.
package com.sygic.sdk.remoteapi.exception;

/**
 * A remote call failed: the service is not connected or the request cannot be served.
 */
public class GeneralException extends Exception {

	private static final long serialVersionUID = 1L;

	public GeneralException(String message) {
		super(message);
	}
}
