// Stand-in for the obsatro map library (maplib).
package com.obsatro.pnd.maplib;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The map state both controllers share: centre, zoom, orientation, the requested area, the
 * interaction flags and the layers. Nothing is drawn; the renderer specific controller is told of
 * each change through {@link #onMapChanged()}. The map is ready from construction until
 * {@link #onDestroy()}.
 */
abstract class AbstractMapController implements MapController {

	/** Provider name of the locations the map makes. */
	static final String PROVIDER = "map";

	static final int MIN_ZOOM_LEVEL = 0;
	static final int MAX_ZOOM_LEVEL = 20;

	/** Metres per pixel on the equator at zoom level 0 (earth circumference / 256). */
	private static final double EQUATOR_METRES_PER_PIXEL = 2 * Math.PI * 6378137.0 / LocationConverter.TILE_SIZE;

	/** A touch this close to a marker or line hits it. */
	private static final float HIT_RADIUS_DP = 24f;

	private final Context mContext;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final List<MapEventCallbacks> mEventCallbacks = new CopyOnWriteArrayList<MapEventCallbacks>();
	private final List<OnPanEnabledChangedListener> mPanListeners = new CopyOnWriteArrayList<OnPanEnabledChangedListener>();
	private final List<OnZoomEnabledChangedListener> mZoomListeners = new CopyOnWriteArrayList<OnZoomEnabledChangedListener>();
	private final List<OnAutoCenterChangedListener> mAutoCenterListeners = new CopyOnWriteArrayList<OnAutoCenterChangedListener>();
	private final List<MarkerLayer> mLayers = new CopyOnWriteArrayList<MarkerLayer>();
	private final Set<Long> mHiddenLayerIds = Collections.synchronizedSet(new HashSet<Long>());
	private final RenderableLayer mRenderableLayer = new RenderableLayer(this);
	private final LocationConverter mLocationConverter = new LocationConverter(this);

	private boolean mReady = true;
	private int mId;
	private double mCenterLatitude;
	private double mCenterLongitude;
	private int mZoomLevel = MIN_ZOOM_LEVEL;
	private MapOrientation mMapOrientation = MapOrientation.NORTH_UP;
	private boolean mPanEnabled = true;
	private boolean mZoomEnabled = true;
	private boolean mAutoCenterEnabled = false;
	private boolean mUserPanDisablesAutoCenter = true;
	private boolean mSensorLocationEnabled = false;
	private int mViewWidth;
	private int mViewHeight;
	/** An area set while the view had no size; it is fitted once the size is known. */
	private MapArea mPendingArea;

	AbstractMapController(Context context) {
		mContext = context;
	}

	/** Called after every change of what the map shows. */
	void onMapChanged() {
	}

	// ---- view size and the view's state, for LocationConverter and the gestures

	/** The view's size in pixels; fits an area set while the size was unknown. */
	void setViewSize(int width, int height) {
		synchronized (this) {
			mViewWidth = width;
			mViewHeight = height;
			if (width > 0 && height > 0 && mPendingArea != null) {
				fitArea(mPendingArea);
				mPendingArea = null;
			}
		}
		onMapChanged();
	}

	synchronized int getViewWidth() {
		return mViewWidth;
	}

	synchronized int getViewHeight() {
		return mViewHeight;
	}

	synchronized double getCenterLatitude() {
		return mCenterLatitude;
	}

	synchronized double getCenterLongitude() {
		return mCenterLongitude;
	}

	/** Moves the map by (dx,dy) pixels, as a finger dragging it. */
	void panBy(int dx, int dy) {
		synchronized (this) {
			double worldSize = LocationConverter.worldSize(mZoomLevel);
			double x = LocationConverter.longitudeToX(mCenterLongitude) - dx / worldSize;
			double y = LocationConverter.latitudeToY(mCenterLatitude) - dy / worldSize;
			mCenterLongitude = LocationConverter.xToLongitude(x);
			mCenterLatitude = LocationConverter.yToLatitude(y);
		}
		onMapChanged();
	}

	/** Changes the zoom level keeping the position under the pixel (x,y) in place. */
	void zoomAbout(int x, int y, int zoomLevel) {
		synchronized (this) {
			int zoom = clampZoom(zoomLevel);
			if (zoom == mZoomLevel) {
				return;
			}
			Location pivot = mLocationConverter.pixelToLocation(x, y);
			double worldSize = LocationConverter.worldSize(zoom);
			double centerX = LocationConverter.longitudeToX(pivot.getLongitude()) - (x - mViewWidth / 2.0) / worldSize;
			double centerY = LocationConverter.latitudeToY(pivot.getLatitude()) - (y - mViewHeight / 2.0) / worldSize;
			mZoomLevel = zoom;
			mCenterLongitude = LocationConverter.xToLongitude(centerX);
			mCenterLatitude = LocationConverter.yToLatitude(centerY);
		}
		onMapChanged();
	}

	/** The nearest marker of a visible layer within the hit radius of (x,y); null if none. */
	Marker findMarkerAt(int x, int y) {
		double radius = hitRadius();
		Marker found = null;
		double foundDistance = radius * radius;
		for (MarkerLayer layer : mLayers) {
			if (!isLayerVisible(layer)) {
				continue;
			}
			for (Marker marker : layer.getMarkers()) {
				Location location = marker.getLocation();
				Point point = mLocationConverter.locationToPixel(location.getLatitude(), location.getLongitude());
				double distance = (double)(point.x - x) * (point.x - x) + (double)(point.y - y) * (point.y - y);
				if (distance <= foundDistance) {
					found = marker;
					foundDistance = distance;
				}
			}
		}
		return found;
	}

	/**
	 * The top line within reach of (x,y): half its width, at least half the hit radius. Of equal
	 * z-index the one added last lies on top. Null if none.
	 */
	Renderable findRenderableAt(int x, int y) {
		double radius = hitRadius();
		Polyline found = null;
		for (Renderable renderable : mRenderableLayer.getRenderables()) {
			if (!(renderable instanceof Polyline)) {
				continue;
			}
			Polyline line = (Polyline)renderable;
			if (found != null && line.getZIndex() < found.getZIndex()) {
				continue;
			}
			double reach = Math.max(line.getWidth() / 2.0, radius / 2.0);
			if (isNear(line, x, y, reach)) {
				found = line;
			}
		}
		return found;
	}

	private boolean isNear(Polyline line, int x, int y, double reach) {
		Point previous = null;
		for (Location location : line.getPoints()) {
			Point point = mLocationConverter.locationToPixel(location.getLatitude(), location.getLongitude());
			double distance = previous == null ? Math.hypot(point.x - x, point.y - y) : segmentDistance(previous, point, x, y);
			if (distance <= reach) {
				return true;
			}
			previous = point;
		}
		return false;
	}

	/** Distance from (x,y) to the segment a-b in pixels. */
	private static double segmentDistance(Point a, Point b, int x, int y) {
		double dx = b.x - a.x;
		double dy = b.y - a.y;
		double lengthSquared = dx * dx + dy * dy;
		double t = lengthSquared == 0 ? 0 : ((x - a.x) * dx + (y - a.y) * dy) / lengthSquared;
		t = Math.max(0, Math.min(1, t));
		return Math.hypot(a.x + t * dx - x, a.y + t * dy - y);
	}

	private double hitRadius() {
		return HIT_RADIUS_DP * mContext.getResources().getDisplayMetrics().density;
	}

	private static int clampZoom(int zoomLevel) {
		return Math.max(MIN_ZOOM_LEVEL, Math.min(MAX_ZOOM_LEVEL, zoomLevel));
	}

	/** Centres the area and takes the highest zoom level at which it fits the view. */
	private void fitArea(MapArea area) {
		double x1 = LocationConverter.longitudeToX(area.getLongitudeFirst());
		double x2 = LocationConverter.longitudeToX(area.getLongitudeSecond());
		double y1 = LocationConverter.latitudeToY(area.getLatitudeFirst());
		double y2 = LocationConverter.latitudeToY(area.getLatitudeSecond());
		mCenterLongitude = LocationConverter.xToLongitude((x1 + x2) / 2.0);
		mCenterLatitude = LocationConverter.yToLatitude((y1 + y2) / 2.0);
		int zoom = MAX_ZOOM_LEVEL;
		while (zoom > MIN_ZOOM_LEVEL && (Math.abs(x2 - x1) * LocationConverter.worldSize(zoom) > mViewWidth
			|| Math.abs(y2 - y1) * LocationConverter.worldSize(zoom) > mViewHeight)) {
			zoom--;
		}
		mZoomLevel = zoom;
	}

	/** The newest last known location of the enabled providers, if location access is granted. */
	private Location getCurrentLocation() {
		if (mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
			&& mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return null;
		}
		LocationManager manager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			return null;
		}
		Location newest = null;
		for (String provider : manager.getProviders(true)) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		return newest;
	}

	// ---- MapController

	@Override
	public void addOnPanEnabledChangedListener(OnPanEnabledChangedListener listener) {
		mPanListeners.add(listener);
	}

	@Override
	public void addOnZoomEnabledChangedListener(OnZoomEnabledChangedListener listener) {
		mZoomListeners.add(listener);
	}

	@Override
	public void addOnAutoCenterChangedListener(OnAutoCenterChangedListener listener) {
		mAutoCenterListeners.add(listener);
	}

	@Override
	public MarkerLayer createLayer() {
		MarkerLayer layer = new MarkerLayer(this);
		mLayers.add(layer);
		onMapChanged();
		return layer;
	}

	/**
	 * The area the view shows, north-west corner first. Before the view has a size: the area last
	 * set, or the centre alone.
	 */
	@Override
	public synchronized MapArea getMapArea() {
		if (mViewWidth > 0 && mViewHeight > 0) {
			Location northWest = mLocationConverter.pixelToLocation(0, 0);
			Location southEast = mLocationConverter.pixelToLocation(mViewWidth, mViewHeight);
			return new MapArea(northWest.getLatitude(), northWest.getLongitude(), southEast.getLatitude(), southEast.getLongitude());
		}
		if (mPendingArea != null) {
			return mPendingArea;
		}
		return new MapArea(mCenterLatitude, mCenterLongitude, mCenterLatitude, mCenterLongitude);
	}

	@Override
	public synchronized Location getMapCenter() {
		Location center = new Location(PROVIDER);
		center.setLatitude(mCenterLatitude);
		center.setLongitude(mCenterLongitude);
		return center;
	}

	@Override
	public synchronized int getId() {
		return mId;
	}

	@Override
	public List<MarkerLayer> getLayers() {
		return new ArrayList<MarkerLayer>(mLayers);
	}

	@Override
	public MarkerLayer getLayerWithId(long id) {
		for (MarkerLayer layer : mLayers) {
			if (layer.getId() == id) {
				return layer;
			}
		}
		return null;
	}

	@Override
	public synchronized MapOrientation getMapOrientation() {
		return mMapOrientation;
	}

	/** Metres per pixel at the centre, at least 1. */
	@Override
	public synchronized int getMapScale() {
		double metresPerPixel = EQUATOR_METRES_PER_PIXEL * Math.cos(Math.toRadians(mCenterLatitude)) / Math.scalb(1.0, mZoomLevel);
		return Math.max(1, (int)Math.round(metresPerPixel));
	}

	@Override
	public Marker getMarkerWithId(long id) {
		for (MarkerLayer layer : mLayers) {
			Marker marker = layer.getMarkerWithId(id);
			if (marker != null) {
				return marker;
			}
		}
		return null;
	}

	@Override
	public int getMaxZoomLevel() {
		return MAX_ZOOM_LEVEL;
	}

	@Override
	public int getMinZoomLevel() {
		return MIN_ZOOM_LEVEL;
	}

	@Override
	public RenderableLayer getRenderableLayer() {
		return mRenderableLayer;
	}

	@Override
	public synchronized int getZoomLevel() {
		return mZoomLevel;
	}

	@Override
	public synchronized boolean isAutoCenterEnabled() {
		return mAutoCenterEnabled;
	}

	@Override
	public boolean isLayerVisible(MarkerLayer layer) {
		return layer != null && mLayers.contains(layer) && !mHiddenLayerIds.contains(layer.getId());
	}

	@Override
	public synchronized boolean isMapReady() {
		return mReady;
	}

	@Override
	public synchronized boolean isPanEnabled() {
		return mPanEnabled;
	}

	@Override
	public synchronized boolean isSensorLocationEnabled() {
		return mSensorLocationEnabled;
	}

	@Override
	public synchronized boolean isUserPanDisablesAutoCenterEnabled() {
		return mUserPanDisablesAutoCenter;
	}

	@Override
	public synchronized boolean isZoomEnabled() {
		return mZoomEnabled;
	}

	/** The map goes: every registered callback hears onMapDisconnected. */
	@Override
	public void onDestroy() {
		synchronized (this) {
			if (!mReady) {
				return;
			}
			mReady = false;
		}
		for (MapEventCallbacks callbacks : mEventCallbacks) {
			callbacks.onMapDisconnected();
		}
		mEventCallbacks.clear();
	}

	/** Nothing is drawn, so there is nothing to stop. */
	@Override
	public void onPause() {
	}

	/** Nothing is drawn, so there is nothing to restart. */
	@Override
	public void onResume() {
	}

	/** The callbacks hear onMapConnected(this) on the main thread while the map is ready. */
	@Override
	public void registerMapEventCallbacks(final MapEventCallbacks eventCallbacks) {
		if (!mEventCallbacks.contains(eventCallbacks)) {
			mEventCallbacks.add(eventCallbacks);
		}
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (isMapReady() && mEventCallbacks.contains(eventCallbacks)) {
					eventCallbacks.onMapConnected(AbstractMapController.this);
				}
			}
		});
	}

	@Override
	public void removeLayer(MarkerLayer layer) {
		if (layer != null && mLayers.remove(layer)) {
			mHiddenLayerIds.remove(layer.getId());
			onMapChanged();
		}
	}

	@Override
	public void removeMarkers(long layerId, long[] markerIds) {
		MarkerLayer layer = getLayerWithId(layerId);
		if (layer != null) {
			layer.removeMarkers(markerIds);
		}
	}

	@Override
	public void removeMarkers(long[] markerIds) {
		for (MarkerLayer layer : mLayers) {
			layer.removeMarkers(markerIds);
		}
	}

	/** Turning auto-centre on centres the map on the current location, if one is known. */
	@Override
	public void setAutoCenterEnabled(boolean enable) {
		synchronized (this) {
			if (mAutoCenterEnabled == enable) {
				return;
			}
			mAutoCenterEnabled = enable;
		}
		for (OnAutoCenterChangedListener listener : mAutoCenterListeners) {
			listener.onAutoCenterChanged(enable);
		}
		if (enable) {
			setMapCenterToCurrentLocation();
		}
	}

	@Override
	public synchronized void setId(int id) {
		mId = id;
	}

	@Override
	public void setLayerVisibility(long layerId, boolean show) {
		boolean changed = show ? mHiddenLayerIds.remove(layerId) : mHiddenLayerIds.add(layerId);
		if (changed) {
			onMapChanged();
		}
	}

	@Override
	public void setLayerVisibility(MarkerLayer layer, boolean show) {
		setLayerVisibility(layer.getId(), show);
	}

	@Override
	public void setMapArea(double latitudeFirst, double longitudeFirst, double latitudeSecond, double longitudeSecond) {
		MapArea area = new MapArea(latitudeFirst, longitudeFirst, latitudeSecond, longitudeSecond);
		synchronized (this) {
			if (mViewWidth > 0 && mViewHeight > 0) {
				fitArea(area);
				mPendingArea = null;
			} else {
				// The zoom level waits for the view's size; the centre is known now.
				mPendingArea = area;
				double centerX = (LocationConverter.longitudeToX(longitudeFirst) + LocationConverter.longitudeToX(longitudeSecond)) / 2.0;
				double centerY = (LocationConverter.latitudeToY(latitudeFirst) + LocationConverter.latitudeToY(latitudeSecond)) / 2.0;
				mCenterLongitude = LocationConverter.xToLongitude(centerX);
				mCenterLatitude = LocationConverter.yToLatitude(centerY);
			}
		}
		onMapChanged();
	}

	@Override
	public void setMapCenter(double latitude, double longitude) {
		synchronized (this) {
			mCenterLatitude = latitude;
			mCenterLongitude = longitude;
			mPendingArea = null;
		}
		onMapChanged();
	}

	@Override
	public void setMapCenter(Location location) {
		setMapCenter(location.getLatitude(), location.getLongitude());
	}

	/** Centres on the newest last known location; unchanged when none is known. */
	@Override
	public void setMapCenterToCurrentLocation() {
		Location location = getCurrentLocation();
		if (location != null) {
			setMapCenter(location);
		}
	}

	@Override
	public void setMapOrientation(MapOrientation mapOrientation) {
		synchronized (this) {
			mMapOrientation = mapOrientation;
		}
		onMapChanged();
	}

	/** Takes the zoom level whose metres per pixel at the centre come nearest to scale. */
	@Override
	public void setMapScale(int scale) {
		double zoom;
		synchronized (this) {
			zoom = Math.log(EQUATOR_METRES_PER_PIXEL * Math.cos(Math.toRadians(mCenterLatitude)) / scale) / Math.log(2.0);
		}
		setZoomLevel((int)Math.max(MIN_ZOOM_LEVEL, Math.min(MAX_ZOOM_LEVEL, Math.round(zoom))));
	}

	@Override
	public void setPanEnabled(boolean enable) {
		synchronized (this) {
			if (mPanEnabled == enable) {
				return;
			}
			mPanEnabled = enable;
		}
		for (OnPanEnabledChangedListener listener : mPanListeners) {
			listener.onPanEnabledChanged(enable);
		}
	}

	@Override
	public void setSensorLocationEnabled(boolean enable, Drawable sensorImage) {
		synchronized (this) {
			mSensorLocationEnabled = enable;
		}
		onMapChanged();
	}

	@Override
	public synchronized void setUserPanDisablesAutoCenterEnabled(boolean enable) {
		mUserPanDisablesAutoCenter = enable;
	}

	@Override
	public void setZoomEnabled(boolean enable) {
		synchronized (this) {
			if (mZoomEnabled == enable) {
				return;
			}
			mZoomEnabled = enable;
		}
		for (OnZoomEnabledChangedListener listener : mZoomListeners) {
			listener.onZoomEnabledChanged(enable);
		}
	}

	/** The level is held within the minimum and maximum. */
	@Override
	public void setZoomLevel(int zoomLevel) {
		synchronized (this) {
			mZoomLevel = clampZoom(zoomLevel);
		}
		onMapChanged();
	}

	@Override
	public LocationConverter getLocationConverter() {
		return mLocationConverter;
	}
}
