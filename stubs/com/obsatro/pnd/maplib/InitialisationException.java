// Stand-in for the obsatro map library (maplib).
package com.obsatro.pnd.maplib;

/**
 * A map renderer could not be set up.
 */
public class InitialisationException extends Exception {

	private static final long serialVersionUID = 1L;
}
