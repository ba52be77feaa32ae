// Stand-in for the obsatro map library (maplib).
package com.obsatro.pnd.maplib;

/**
 * A version number major.minor.
 */
public class Version {

	public Version(int major, int minor) {
	}
}
