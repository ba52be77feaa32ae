// Stand-in for the obsatro map library (maplib).
package com.obsatro.pnd.maplib;

/**
 * A version number major.minor.
 */
public class Version {

	private final int mMajor;
	private final int mMinor;

	public Version(int major, int minor) {
		mMajor = major;
		mMinor = minor;
	}

	public int getMajor() {
		return mMajor;
	}

	public int getMinor() {
		return mMinor;
	}

	@Override
	public String toString() {
		return mMajor + "." + mMinor;
	}
}
