// Stand-in for the obsatro map library (maplib).
package com.obsatro.pnd.maplib;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A group of markers drawn with one icon file; made by {@link MapController#createLayer()}.
 */
public class MarkerLayer {

	private static final AtomicLong sNextId = new AtomicLong(1);

	private final long mId;
	private final AbstractMapController mOwner;
	private final List<Marker> mMarkers = new CopyOnWriteArrayList<Marker>();
	private volatile String mIconPath;

	MarkerLayer(AbstractMapController owner) {
		mId = sNextId.getAndIncrement();
		mOwner = owner;
	}

	/** Unique among all layers. */
	public long getId() {
		return mId;
	}

	/** Absolute path of the PNG file the markers are drawn with; null when none is set. */
	public String getIconPath() {
		return mIconPath;
	}

	public void setIconPath(String iconPath) {
		mIconPath = iconPath;
		mOwner.onMapChanged();
	}

	/** Adds a marker at the position. */
	public Marker createMarkerAt(double latitude, double longitude) {
		Location location = new Location(AbstractMapController.PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		Marker marker = new Marker(location);
		mMarkers.add(marker);
		mOwner.onMapChanged();
		return marker;
	}

	/** Shows the marker's changed location and tag. */
	public void updateMarker(Marker marker) {
		if (mMarkers.contains(marker)) {
			mOwner.onMapChanged();
		}
	}

	public void removeMarker(Marker marker) {
		if (mMarkers.remove(marker)) {
			mOwner.onMapChanged();
		}
	}

	/** The markers in the order they were added. */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(mMarkers);
	}

	Marker getMarkerWithId(long id) {
		for (Marker marker : mMarkers) {
			if (marker.getId() == id) {
				return marker;
			}
		}
		return null;
	}

	void removeMarkers(long[] markerIds) {
		boolean changed = false;
		for (long id : markerIds) {
			Marker marker = getMarkerWithId(id);
			if (marker != null) {
				changed |= mMarkers.remove(marker);
			}
		}
		if (changed) {
			mOwner.onMapChanged();
		}
	}
}
