// Stand-in for the obsatro map library (maplib).
package com.obsatro.pnd.maplib;

import android.location.Location;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A point on a {@link MarkerLayer}, drawn with the layer's icon. It carries a tag for its owner.
 */
public class Marker {

	private static final AtomicLong sNextId = new AtomicLong(1);

	private final long mId;
	private volatile Location mLocation;
	private volatile Object mTag;

	Marker(Location location) {
		mId = sNextId.getAndIncrement();
		mLocation = new Location(location);
	}

	/** Unique among all markers. */
	public long getId() {
		return mId;
	}

	public Location getLocation() {
		return mLocation;
	}

	/** Moves the marker; {@link MarkerLayer#updateMarker} shows the change. */
	public void setLocation(Location location) {
		mLocation = new Location(location);
	}

	public Object getTag() {
		return mTag;
	}

	public void setTag(Object tag) {
		mTag = tag;
	}
}
