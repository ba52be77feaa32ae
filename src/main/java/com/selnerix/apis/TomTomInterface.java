/*
 * Connects the app's map contract, MapsInterface.MapInter, to the maplib map SDK. App markers and
 * polylines are kept in SparseArrays keyed by their app id and mirrored onto a marker layer and a
 * renderable layer. The order of calls matters: init must run first and asks the map view for a
 * controller asynchronously. Until onMapConnected delivers that controller, calls go to
 * DisconnectedMapController, which ignores them, and stdLayer stays null, so isAva reports false.
 * zoomAll uses MapBorders to build a bounding box around every marker, every polyline point and
 * the current location, then shows that area.
 */
package com.selnerix.apis;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.SparseArray;
import android.widget.Toast;

import androidx.collection.ArrayMap;

import com.selnerix.dialog.MapActivity;
import com.selnerix.statusandroid.Constant;
import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.R;
import com.selnerix.statusandroid.Tools;
import com.obsatro.pnd.maplib.LocationConverter;
import com.obsatro.pnd.maplib.MapArea;
import com.obsatro.pnd.maplib.MapController;
import com.obsatro.pnd.maplib.MapEventCallbacks;
import com.obsatro.pnd.maplib.MapListener;
import com.obsatro.pnd.maplib.MapUtils;
import com.obsatro.pnd.maplib.MapView;
import com.obsatro.pnd.maplib.Marker;
import com.obsatro.pnd.maplib.MarkerLayer;
import com.obsatro.pnd.maplib.Polyline;
import com.obsatro.pnd.maplib.PolylineBuilder;
import com.obsatro.pnd.maplib.Renderable;
import com.obsatro.pnd.maplib.RenderableLayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Interface to TomTom MapsInterface API
 *
 */

public class TomTomInterface {
	/**
	 * Bounding-box accumulator. The limits start inverted (max at -MAX_VALUE, min at MAX_VALUE),
	 * so the first point sets all four. A box with no points keeps min above max, and the getters
	 * still return min above max for it.
	 */
	static class MapBorders{
		private double latMax=-Double.MAX_VALUE;
		private double latMin=Double.MAX_VALUE;
		private double lonMax=-Double.MAX_VALUE;
		private double lonMin=Double.MAX_VALUE;
		private double border=0;
		/**
		 * Overload that takes the app's own coordinate type; it goes through addPoint(double,
		 * double).
		 */
		public void addPoint(Tools.LatLon ll) {
			addPoint(ll.getLatY(),ll.getLongX());
		}
		/**
		 * Overload that takes an Android Location; it also goes through addPoint(double, double).
		 */
		public void addPoint(Location l){
			addPoint(l.getLatitude(),l.getLongitude());
		}
		public void addPoint(double lat,double lon) {
			latMax=Math.max(lat,latMax);
			latMin=Math.min(lat,latMin);
			lonMax=Math.max(lon,lonMax);
			lonMin=Math.min(lon,lonMin);
		}
		/**
		 * The value is a fraction of the span, not a percent. For example, 0.1 widens each side by
		 * 10% of the width.
		 */
		public void setBorderPercent(double val){
			border=val;
		}
		/**
		 * Widens the raw maximum by border times the span. For example, lat 10..20 with border 0.1
		 * gives 20 + 10 * 0.1 = 21, and getLatMin gives 9.
		 */
		public double getLatMax() {
			return latMax+(latMax-latMin)*border;
		}
		public double getLatMin() {
			return latMin-(latMax-latMin)*border;
		}
		public double getLonMax() {
			return lonMax+(lonMax-lonMin)*border;
		}
		public double getLonMin() {
			return lonMin-(lonMax-lonMin)*border;
		}
	}

	public static class TomTomMapsInterface implements MapsInterface.MapInter, MapEventCallbacks, MapListener {
		/**
		 * Static, so every instance shares it. onStop empties it.
		 */
		static ArrayMap<String, Drawable> iconBuffer = new ArrayMap<>();
		/**
		 * Map markers keyed by the app marker id. Each marker's tag holds the app marker.
		 */
		SparseArray<Marker> markers = new SparseArray<>();
		/**
		 * Polylines currently on mPrimitivesLayer, keyed by app polyline id.
		 */
		SparseArray<Polyline> polys = new SparseArray<>();
		/**
		 * App polylines with their points, kept so that zoomAll can read their coordinates.
		 */
		SparseArray<MapsInterface.MyPolyline> mpolys = new SparseArray<>();
		private MapController mMapController;
		/**
		 * Null-object controller used before connection and after disconnection, so calls on
		 * mMapController never need a null check.
		 */
		private final MapController mDisconnectedMapController = new DisconnectedMapController();
		private MapView mMapView;
		private RenderableLayer mPrimitivesLayer;
		/**
		 * Marker layer created in onMapConnected. Its presence is what isAva reports.
		 */
		private MarkerLayer stdLayer;

		public TomTomMapsInterface() {
			mMapController = mDisconnectedMapController;
		}

		@Override
		public void zoomAll() {
			// Box padded by 10% of its span on every side.
			MapBorders mb = new MapBorders();
			mb.setBorderPercent(0.1);
			// Iterates by index and reads each key, because SparseArray keys are sparse ids, not
			// positions.
			for (int i = 0; i < markers.size(); i++) {
				int id = markers.keyAt(i);
				mb.addPoint(markers.get(id).getLocation());
			}
			for (int i = 0; i < mpolys.size(); i++) {
				int id = mpolys.keyAt(i);
				for (Tools.LatLon ll : mpolys.get(id).points) mb.addPoint(ll);
			}
			// Includes the device position, when known, so it stays in view.
			if (MainActivity.da.actLocation != null)
				mb.addPoint(MainActivity.da.actLocation.getLatitude(), MainActivity.da.actLocation.getLongitude());
			// Extends the box 0.01 degrees past both latitude edges, so a single point still gives
			// a nonzero area. For example, one marker at lat 48 gives raw lat 47.99..48.01.
			if (mb.getLatMin() <= mb.getLatMax()) {// check for invalid values
				mb.addPoint(mb.getLatMin() - .01, mb.getLonMax());
				mb.addPoint(mb.getLatMax() + .01, mb.getLonMax());
			}
			// Same for longitude. It uses the already widened latMax, which stretches the top edge
			// slightly.
			if (mb.getLonMin() <= mb.getLonMax()) {// check for invalid values
				mb.addPoint(mb.getLatMax(), mb.getLonMin() - .01);
				mb.addPoint(mb.getLatMax(), mb.getLonMax() + .01);
			}
			// With nothing to show the area stays as it is.
			if (mb.getLatMin() > mb.getLatMax()) return;
			// Passes the north-west corner (latMax, lonMin) first and the south-east corner
			// (latMin, lonMax) second. Before connection this call is a no-op.
			mMapController.setMapArea(mb.getLatMax(), mb.getLonMin(), mb.getLatMin(), mb.getLonMax());
		}


		/**
		 * Creates or moves the map marker for marker.id under the shared lock. If stdLayer is
		 * still null, the exception goes to handleException and finally still releases the lock.
		 */
		public void setMarker(MapsInterface.MyMarker marker) {
			MainActivity.da.log.logDebug("TomTomMapsInterface", "SetMarker id=" + marker.id + "; icon=" + marker.icon + "; head=" + marker.head);
			Location loc = new Location("service Provider");
			MainActivity.da.l.lock();
			try {
				loc.setLatitude(marker.dest.getLatY());
				loc.setLongitude(marker.dest.getLongX());

				// Overwrites the caller's icon with the default. The value logged above is the one
				// from before this line.
				marker.icon = Constant.IconMap.Default;
				Marker mapMarker = markers.get(marker.id);
				// On first use the layer has no icon path. An asset PNG is copied into a file and
				// that path is set on the layer. Any failure is swallowed and leaves the path
				// empty, so the next call tries again.
				if (Tools.isEmpty(stdLayer.getIconPath())) {
					try {
						String filepath = Tools.getSimmaFolder() + "/" + "tomtomicon_" + "icon" + ".png";
						try (InputStream is = MainActivity.mainActivity.getAssets().open("location_pin_24dp_5F6368.png");
							OutputStream os = new FileOutputStream(filepath)) {
							int read;
							byte[] buf = new byte[1024];
							while ((read = is.read(buf)) > 0) os.write(buf, 0, read);
						}
						stdLayer.setIconPath(new File(filepath).getAbsolutePath());
					} catch (Exception ignored) {
					}
				}
				// A new id gets a new marker at dest. A known id reuses its marker, which the next
				// line moves.
				if (mapMarker == null) {
					mapMarker = stdLayer.createMarkerAt(marker.dest.getLatY(), marker.dest.getLongX());
				}
				mapMarker.setLocation(loc);// move marker to new pos
				// The tag carries the app marker so that onMarkerSelected can show its head and
				// text.
				mapMarker.setTag(marker);
				markers.put(marker.id, mapMarker);
				stdLayer.updateMarker(mapMarker);
			} catch (Exception e) {
				Tools.handleException(e);
			} finally {
				MainActivity.da.l.unlock();
			}
		}

		/**
		 * The id is removed from markers only after the layer removal succeeds. If that call
		 * throws, the entry stays.
		 */
		public void removeMarker(MapsInterface.MyMarker marker) {
			try {
				Marker mapMarker = markers.get(marker.id);
				stdLayer.removeMarker(mapMarker);
				markers.remove(marker.id);
			} catch (Exception e) {
				Tools.handleException(e);
			}
		}

		/**
		 * Replaces the polyline for poly.id. The old one is taken off the layer and a new one is
		 * built from all points, with z-index 1, width 7 and the app colour.
		 */
		public void setPoly(MapsInterface.MyPolyline poly) {
			try {
				Polyline polyline = polys.get(poly.id);
				// remove old polyline if it still exists, to avoid duplication
				if (mPrimitivesLayer.contains(polyline)) {
					mPrimitivesLayer.remove(polyline);
				}
				PolylineBuilder pb = new PolylineBuilder();
				for (Tools.LatLon point : poly.points) {
					pb.add(point.getLatY(), point.getLongX());
				}
				pb.zIndex(1);
				polyline = pb.build();
				polyline.setColor(poly.color);
				polyline.setWidth(7);
				// SparseArray.append behaves like put when the key already exists, so the old
				// entry is replaced.
				polys.append(poly.id, polyline);
				mPrimitivesLayer.add(polyline);
				// Stored so that zoomAll includes these points.
				mpolys.put(poly.id, poly);
			} catch (Exception e) {
				Tools.handleException(e);
			}
		}

		public void removePoly(MapsInterface.MyPolyline poly) {
			try {
				Polyline polyline = polys.get(poly.id);
				// remove polyline if it is still shown
				if (mPrimitivesLayer.contains(polyline)) {
					mPrimitivesLayer.remove(polyline);
				}
				// Both maps are cleared for the id, so zoomAll no longer counts these points.
				polys.remove(poly.id);
				mpolys.remove(poly.id);
			} catch (Exception e) {
				Tools.handleException(e);
			}
		}

		/**
		 * Starts the asynchronous controller request. onMapConnected finishes the setup, so the
		 * layers are unavailable until then.
		 */
		public void init(Activity mapActivity) {
			try {
				mMapView = mapActivity.findViewById(R.id.mapview);
				mMapView.getMapControllerAsync(this);
				mMapView.addMapListener(this);
				// Fresh arrays, so this view starts without map objects from an earlier one.
				markers = new SparseArray<>();
				polys = new SparseArray<>();
			} catch (Exception e) {
				Tools.handleException(e);
			}
		}

		/**
		 * True once onMapConnected has created the marker layer. onMapDisconnected does not reset
		 * it.
		 */
		public boolean isAva() {
			return stdLayer != null;
		}

		public MapsInterface.MyCameraPosition getCamPos() {
			return null;
		}

		@Override
		public float getZoomDriving() {
			return -1;
		}

		@Override
		public float getZoomNoAngle() {
			return 0;
		}

		/**
		 * Only recentres the map. Other camera values are not applied, and locations that MapUtils
		 * rejects are skipped.
		 */
		public void setCamPos(MapsInterface.MyCameraPosition mapPos) {
			try {
				Location destLocation = new Location("TomTom");
				destLocation.setLatitude(mapPos.dest.getLatY());
				destLocation.setLongitude(mapPos.dest.getLongX());
				if (MapUtils.isValidLocation(destLocation)) {
					mMapController.setMapCenter(destLocation);
				}
			} catch (Exception e) {
				Tools.handleException(e);
			}
		}

		/**
		 * Sets up the real controller. The renderable layer is fetched only once, while a new
		 * marker layer is created on every connection. MapActivity.mapReady is called only after
		 * both layers exist.
		 */
		@Override
		public void onMapConnected(MapController mapController) {
			try {
				mMapController = mapController;

				if (mPrimitivesLayer == null) {
					mPrimitivesLayer = mapController.getRenderableLayer();
				}

				stdLayer = mMapController.createLayer();
				MapActivity.mapReady();
			} catch (Exception e) {
				Tools.handleException(e);
			}
		}

		/**
		 * Routes later calls back to the no-op controller.
		 */
		@Override
		public void onMapDisconnected() {
			mMapController = mDisconnectedMapController;

		}

		/**
		 * Resumes the map view.
		 */
		public void onResume() {
			mMapView.onResume();
		}

		/**
		 * Pauses the map view.
		 */
		public void onPause() {
			mMapView.onPause();
		}

		/**
		 * Deletes the external cache and clears the icon buffer.
		 */
		public void onStop() {
			try {
				Tools.DeleteExternalCache();
				iconBuffer.clear();
			} catch (Exception e) {
				Tools.handleException(e);
			}
		}

		@Override
		public void onDestroy() {
			mMapView.onDestroy();
		}

		@Override
		public void onRenderableSelected(Renderable renderable, int x, int y, TouchType touchType) {
		}

		@Override
		public void onDrag(int x, int y, int changeX, int changeY) {
		}

		@Override
		public void onMapTouched(int x, int y, TouchType touchType) {
		}

		/**
		 * Reads the app marker stored by setMarker and shows its head and text on separate lines.
		 */
		@Override
		public void onMarkerSelected(Marker marker, TouchType touchType) {
			try {
				MapsInterface.MyMarker mm = (MapsInterface.MyMarker) marker.getTag();
				Tools.showToast(mm.head + "\r\n" + mm.text, Toast.LENGTH_LONG);
			} catch (Exception e) {
				Tools.handleException(e);
			}
		}

		@Override
		public int getMapApiId() {
			return 2;
		}
	}

	public static class DisconnectedMapController implements MapController {

		private Location mDummyLocation = new Location("gps"); //$NON-NLS-1$
		private ArrayList<MarkerLayer> mDummyLayers = new ArrayList<MarkerLayer>();
		private List<Marker> mDummyMarkersList = new ArrayList<Marker>();

		@Override
		public void addOnPanEnabledChangedListener(OnPanEnabledChangedListener onPanEnabledChangedListener) {
			// MapsInterface not initialized
		}

		@Override
		public void addOnZoomEnabledChangedListener(OnZoomEnabledChangedListener onZoomEnabledChangedListener) {
			// MapsInterface not initialized
		}

		@Override
		public void addOnAutoCenterChangedListener(OnAutoCenterChangedListener onAutoCenterChangedListener) {
			// MapsInterface not initialized
		}

		@Override
		public MarkerLayer createLayer() {
			// MapsInterface not initialized
			return null;
		}

		@Override
		public MapArea getMapArea() {
			// MapsInterface not initialized
			return null;
		}

		/**
		 * Always returns the same Location, which is never updated, so its coordinates stay at the
		 * Location defaults.
		 */
		@Override
		public Location getMapCenter() {
			return mDummyLocation;
		}

		@Override
		public int getId() {
			// MapsInterface not initialized
			return 0;
		}

		/**
		 * Always returns the same empty list.
		 */
		@Override
		public List<MarkerLayer> getLayers() {
			return mDummyLayers;
		}

		@Override
		public MarkerLayer getLayerWithId(long id) {
			// MapsInterface not initialized
			return null;
		}

		@Override
		public MapOrientation getMapOrientation() {
			// MapsInterface not initialized
			return null;
		}

		@Override
		public int getMapScale() {
			// MapsInterface not initialized
			return 0;
		}

		@Override
		public Marker getMarkerWithId(long id) {
			// MapsInterface not initialized
			return null;
		}

		@Override
		public int getMaxZoomLevel() {
			// MapsInterface not initialized
			return 0;
		}

		@Override
		public int getMinZoomLevel() {
			// MapsInterface not initialized
			return 0;
		}


		@Override
		public RenderableLayer getRenderableLayer() {
			// MapsInterface not initialized
			return null;
		}

		@Override
		public int getZoomLevel() {
			// MapsInterface not initialized
			return 0;
		}

		@Override
		public boolean isAutoCenterEnabled() {
			// MapsInterface not initialized
			return false;
		}

		@Override
		public boolean isLayerVisible(MarkerLayer layer) {
			// MapsInterface not initialized
			return false;
		}

		@Override
		public boolean isMapReady() {
			// MapsInterface not initialized
			return false;
		}

		@Override
		public boolean isPanEnabled() {
			// MapsInterface not initialized
			return false;
		}

		@Override
		public boolean isSensorLocationEnabled() {
			// MapsInterface not initialized
			return false;
		}

		@Override
		public boolean isUserPanDisablesAutoCenterEnabled() {
			// MapsInterface not initialized
			return false;
		}

		@Override
		public boolean isZoomEnabled() {
			// MapsInterface not initialized
			return false;
		}

		@Override
		public void onDestroy() {
			// MapsInterface not initialized
		}

		@Override
		public void onPause() {
			// MapsInterface not initialized
		}

		@Override
		public void onResume() {
			// MapsInterface not initialized
		}

		@Override
		public void registerMapEventCallbacks(MapEventCallbacks eventCallbacks) {
			// MapsInterface not initialized
		}

		@Override
		public void removeLayer(MarkerLayer layer) {
			// MapsInterface not initialized

		}

		@Override
		public void removeMarkers(long layerId, long[] markersIds) {
			// MapsInterface not initialized
		}

		@Override
		public void removeMarkers(long[] markerIds) {
			// MapsInterface not initialized
		}

		@Override
		public void setAutoCenterEnabled(boolean enable) {
			// MapsInterface not initialized
		}

		@Override
		public void setId(int id) {
			// MapsInterface not initialized

		}

		@Override
		public void setLayerVisibility(long layerId, boolean show) {
			// MapsInterface not initialized
		}

		@Override
		public void setLayerVisibility(MarkerLayer layer, boolean show) {
			// MapsInterface not initialized
		}

		/**
		 * Ignored, so a zoomAll before connection has no effect on the map.
		 */
		@Override
		public void setMapArea(double latitudeFirst, double longitudeFirst, double latitudeSecond, double longitudeSecond) {
			// MapsInterface not initialized

		}


		@Override
		public void setMapCenter(double latitude, double longitude) {
			// MapsInterface not initialized
		}

		/**
		 * Ignored, so setCamPos before connection has no effect on the map.
		 */
		@Override
		public void setMapCenter(Location location) {
			// MapsInterface not initialized
		}

		@Override
		public void setMapCenterToCurrentLocation() {
			// MapsInterface not initialized
		}

		@Override
		public void setMapOrientation(MapOrientation mapOrientation) {
			// MapsInterface not initialized
		}

		@Override
		public void setMapScale(int scale) {
			// MapsInterface not initialized
		}

		@Override
		public void setPanEnabled(boolean enable) {
			// MapsInterface not initialized
		}

		@Override
		public void setSensorLocationEnabled(boolean enable, Drawable sensorImage) {
			// MapsInterface not initialized
		}

		@Override
		public void setUserPanDisablesAutoCenterEnabled(boolean enable) {
			// MapsInterface not initialized
		}

		@Override
		public void setZoomEnabled(boolean enable) {
			// MapsInterface not initialized
		}

		@Override
		public void setZoomLevel(int zoomLevel) {
			// MapsInterface not initialized
		}

		@Override
		public LocationConverter getLocationConverter() {
			return null;
		}
	}
}
