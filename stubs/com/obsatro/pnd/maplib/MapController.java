// Stand-in for the obsatro map library (maplib).
package com.obsatro.pnd.maplib;

import android.graphics.drawable.Drawable;
import android.location.Location;

import java.util.List;

/**
 * Renderer independent access to the map: centre, zoom, scale, orientation and area, the
 * interaction flags, the marker layers and the layer of drawn primitives.
 */
public interface MapController {

	enum MapOrientation {
		NORTH_UP
	}

	interface OnPanEnabledChangedListener {
		void onPanEnabledChanged(boolean enabled);
	}

	interface OnZoomEnabledChangedListener {
		void onZoomEnabledChanged(boolean enabled);
	}

	interface OnAutoCenterChangedListener {
		void onAutoCenterChanged(boolean enabled);
	}

	void addOnPanEnabledChangedListener(OnPanEnabledChangedListener listener);

	void addOnZoomEnabledChangedListener(OnZoomEnabledChangedListener listener);

	void addOnAutoCenterChangedListener(OnAutoCenterChangedListener listener);

	MarkerLayer createLayer();

	/** The area the map shows. */
	MapArea getMapArea();

	Location getMapCenter();

	int getId();

	List<MarkerLayer> getLayers();

	MarkerLayer getLayerWithId(long id);

	MapOrientation getMapOrientation();

	/** Metres per screen pixel at the map centre. */
	int getMapScale();

	Marker getMarkerWithId(long id);

	int getMaxZoomLevel();

	int getMinZoomLevel();

	RenderableLayer getRenderableLayer();

	int getZoomLevel();

	boolean isAutoCenterEnabled();

	boolean isLayerVisible(MarkerLayer layer);

	boolean isMapReady();

	boolean isPanEnabled();

	boolean isSensorLocationEnabled();

	boolean isUserPanDisablesAutoCenterEnabled();

	boolean isZoomEnabled();

	void onDestroy();

	void onPause();

	void onResume();

	/** The callbacks hear onMapConnected once the map is ready, onMapDisconnected when it goes. */
	void registerMapEventCallbacks(MapEventCallbacks eventCallbacks);

	void removeLayer(MarkerLayer layer);

	void removeMarkers(long layerId, long[] markerIds);

	void removeMarkers(long[] markerIds);

	void setAutoCenterEnabled(boolean enable);

	void setId(int id);

	void setLayerVisibility(long layerId, boolean show);

	void setLayerVisibility(MarkerLayer layer, boolean show);

	/** Shows the area between two opposite corners as large as it fits. */
	void setMapArea(double latitudeFirst, double longitudeFirst, double latitudeSecond, double longitudeSecond);

	void setMapCenter(double latitude, double longitude);

	void setMapCenter(Location location);

	void setMapCenterToCurrentLocation();

	void setMapOrientation(MapOrientation mapOrientation);

	void setMapScale(int scale);

	void setPanEnabled(boolean enable);

	void setSensorLocationEnabled(boolean enable, Drawable sensorImage);

	void setUserPanDisablesAutoCenterEnabled(boolean enable);

	void setZoomEnabled(boolean enable);

	void setZoomLevel(int zoomLevel);

	/** Converts between screen pixels and positions for the current view. */
	LocationConverter getLocationConverter();
}
