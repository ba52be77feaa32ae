package com.selnerix.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.MotionEvent;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.obsatro.navapp.Routeable;
import com.obsatro.pnd.maplib.MapController;
import com.obsatro.pnd.maplib.MapView;
import com.obsatro.pnd.maplib.Marker;
import com.obsatro.pnd.maplib.MarkerLayer;
import com.obsatro.pnd.maplib.Polyline;
import com.obsatro.pnd.maplib.RenderableLayer;
import com.selnerix.apis.MapsInterface;
import com.obsatro.navapp.TripManager;
import com.selnerix.apis.TomTomInterface;
import com.selnerix.dialog.MapActivity;
import com.selnerix.statusandroid.AppRun;
import com.selnerix.statusandroid.Constant;
import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Navigation on a TomTom device with the TomTom navigation app: the server's route becomes a trip
 * with via points (D1, D4), the map screen draws the route the server sends (D2), follows the
 * user's pinch and drag (D2) and shows the markers and lines the server puts on the map (I11).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class TomTomNavigationTest {
	final AppRun run = new AppRun();

	@After
	public void tearDown() {
		run.stop();
	}

	@Test
	public void viaPointTripAndMapRoute() throws Exception {
		ShadowBuild.setManufacturer("TomTom");
		run.startServer("src/test/resources/scenarios/homepage.txt");
		run.pointProfileAt("127.0.0.1", run.port);
		Context ctx = RuntimeEnvironment.getApplication();
		ctx.getSharedPreferences("settings.xml", Context.MODE_PRIVATE).edit().putBoolean("viapointnavi", true).commit();
		PackageInfo navApp = new PackageInfo();
		navApp.packageName = "com.obsatro.navpad.navapp";
		shadowOf(ctx.getPackageManager()).installPackage(navApp);
		MainActivity a = run.start();
		assertTrue("scenario played", run.runUntil(run.serverOut, "scenario: done", 60000));
		assertTrue("tasks", run.runUntil(() -> MainActivity.da.tasks.size() == 2, 20000));

		run.gps(47.25, 9.75);
		recordPlannedTrips();

		// D1 + D4: the server's route to the plant becomes the TomTom trip: its last point is the
		// destination, the others are via points.
		TableLayout tbl = a.findViewById(R.id.tbMainTasks);
		((TableRow) tbl.getChildAt(0)).findViewById(R.id.bMainNavi).performClick();
		assertTrue("D1 GETROUTE", run.runUntil(run.serverOut, "APP> GETROUTE 9.750000,47.250000,9.740000,47.500000,0.5", 20000));
		assertTrue("D4 trip planned", run.runUntil(() -> !plannedTrips.isEmpty(), 20000));
		Object[] trip = plannedTrips.get(0);
		assertEquals("D4 destination", 47.5, ((Routeable) trip[0]).getLatitude(), 0.0001);
		assertEquals("D4 via points", 3, trip.length);
		@SuppressWarnings("unchecked")
		List<Routeable> wayPoints = (List<Routeable>) trip[1];
		assertEquals("D4 via points", MainActivity.da.routePositions.size() - 1, wayPoints.size());
		assertTrue("D4 via points " + wayPoints.size(), wayPoints.size() > 1);
		assertEquals("D4 first via point", 47.25, wayPoints.get(0).getLatitude(), 0.0001);

		// D2: the TomTom map of the second task asks for the route from here and draws it.
		((TableRow) tbl.getChildAt(1)).findViewById(R.id.bMainNavi).performClick();
		Intent mapIntent = shadowOf(a).getNextStartedActivity();
		ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class, mapIntent).setup();
		assertTrue("D2 TomTom map", MapActivity.mapint instanceof TomTomInterface.TomTomMapsInterface);
		assertTrue("D2 GETROUTE", run.runUntil(run.serverOut, "APP> GETROUTE 9.750000,47.250000,9.830000,47.56", 20000));
		assertTrue("D2 route drawn", run.runUntil(() -> !MapActivity.isWaitingForRouteList() && Boolean.TRUE.equals(MapActivity.isOnPoly(1, 100, false)), 20000));
		// D2: off the route by more than 100 m, the map asks for a new route (20 s after the last).
		run.gps(47.25, 9.76);
		assertTrue("D2 new route off the line", run.runUntil(() -> {
			AppRun.gpsFix(47.25, 9.76, 0);
			return AppRun.lastLine(run.serverOut, "APP> GETROUTE 9.760000,47.250000,9.830000,47.56") != null;
		}, 40000));
		// I11: the server puts a marker and a line on the open map, then takes the marker away.
		run.serverSend("MAPMARKER 5,47.4,9.8,{{b64:Pump}},{{b64:Pump 12 waits here}},0,90,0");
		run.serverSend("MAPLINE 6,#FF0000,9.80,47.40,9.82,47.41,9.83,47.42");
		assertTrue("I11 marker shown", run.runUntil(() -> pumpMarker() != null, 20000));
		assertEquals("I11 marker place", 9.8, pumpMarker().getLocation().getLongitude(), 0.0001);
		assertTrue("I11 line shown", run.runUntil(() -> mapLayer("mPrimitivesLayer", RenderableLayer.class).getRenderables().stream()
				.anyMatch(l -> ((Polyline) l).getPoints().size() == 3 && Math.abs(((Polyline) l).getPoints().get(0).getLatitude() - 47.4) < 0.0001), 20000));
		run.serverSend("MAPDELMARKER 5,0");
		assertTrue("I11 marker removed", run.runUntil(() -> pumpMarker() == null, 20000));
		// D2: two nearly level fingers, the second left of the first, pinch the map open: it zooms in
		// about their middle. The system then cancels the touch; a new finger drags the map down.
		MapView mv = map.get().findViewById(R.id.mapview);
		MapController mc = mapLayer("mMapController", MapController.class);
		int cx = mv.getWidth() / 2, zoom = mc.getZoomLevel();
		double lon = mc.getMapCenter().getLongitude();
		touch(mv, MotionEvent.ACTION_DOWN, cx + 100, 430);
		touch(mv, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, cx + 100, 430, cx - 100, 431);
		touch(mv, MotionEvent.ACTION_MOVE, cx + 100, 430, cx - 100, 431);
		touch(mv, MotionEvent.ACTION_MOVE, cx + 250, 430, cx - 250, 431);
		assertEquals("D2 pinch zooms in", zoom + 1, mc.getZoomLevel());
		double px = 360.0 / 256 / (1 << mc.getZoomLevel());
		assertEquals("D2 pinch about the fingers' middle", lon, mc.getMapCenter().getLongitude(), px);
		touch(mv, MotionEvent.ACTION_CANCEL, cx + 250, 430, cx - 250, 431);
		touch(mv, MotionEvent.ACTION_DOWN, cx, 100);
		touch(mv, MotionEvent.ACTION_MOVE, cx, 300);
		touch(mv, MotionEvent.ACTION_UP, cx, 300);
		assertEquals("D2 drag after a cancel", lon, mc.getMapCenter().getLongitude(), px);
		map.pause().stop().destroy();
		assertTrue("D2 closed", run.runUntil(run.serverOut, "APP> MAPSTATE 4711,0,5001_2", 20000));
		// I11: lines taken away from an id upwards while the map is closed all leave its cache.
		run.serverSend("MAPLINE 7,#FF0000,9.80,47.40,9.82,47.41");
		assertTrue("I11 line kept", run.runUntil(() -> MapActivity.isOnPoly(7, 100, false) != null, 20000));
		run.serverSend("MAPDELLINE 6,1");
		assertTrue("I11 line 6 removed", run.runUntil(() -> MapActivity.isOnPoly(6, 100, false) == null, 20000));
		assertNull("I11 line 7 removed", MapActivity.isOnPoly(7, 100, false));
		// D2: the map opened without a task shows the first task.
		map = Robolectric.buildActivity(MapActivity.class).setup();
		assertTrue("D2 first task", run.runUntil(run.serverOut, "APP> MAPSTATE 4711,1,5001_1", 20000));
		map.pause().stop().destroy();
		// D2: a map opened without a connection asks for its route once the app is connected again.
		run.stopServer();
		assertTrue("D2 offline", run.runUntil(() -> MainActivity.da.conState != Constant.ConnectionState.connected, 20000));
		map = Robolectric.buildActivity(MapActivity.class, mapIntent).setup();
		run.startServer("src/test/resources/scenarios/homepage.txt", run.port);
		assertTrue("D2 route after reconnecting", run.runUntil(() -> {
			AppRun.gpsFix(47.25, 9.76, 0);
			return !MapActivity.isWaitingForRouteList() && Boolean.TRUE.equals(MapActivity.isOnPoly(1, 100, false));
		}, 120000));
		map.pause().stop().destroy();
	}

	/** A layer of the open TomTom map, as the map library holds it. */
	static <T> T mapLayer(String field, Class<T> type) {
		try {
			Field f = TomTomInterface.TomTomMapsInterface.class.getDeclaredField(field);
			f.setAccessible(true);
			return type.cast(f.get(MapActivity.mapint));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Hands the map view a touch event with one finger (pointer id 0, 1, ...) per x, y pair. */
	static void touch(MapView v, int action, int... xy) {
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < pp.length; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = xy[2 * i];
			pc[i].y = xy[2 * i + 1];
		}
		v.onTouchEvent(MotionEvent.obtain(0, 0, action, pp.length, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** The map's marker that the server's MAPMARKER "Pump" made, or null. */
	static Marker pumpMarker() {
		for (Marker m : mapLayer("stdLayer", MarkerLayer.class).getMarkers())
			if ("Pump".equals(((MapsInterface.MyMarker) m.getTag()).head)) return m;
		return null;
	}

	/** The arguments of each planTrip call the app made after recordPlannedTrips(), in order. */
	static final List<Object[]> plannedTrips = new CopyOnWriteArrayList<>();

	/** Notes what the app hands to the TomTom navigation app's trip manager (then hands it on). */
	static void recordPlannedTrips() {
		try {
			Field f = MainActivity.da.tomtom.getClass().getDeclaredField("mavTripManager");
			f.setAccessible(true);
			TripManager tm = (TripManager) f.get(MainActivity.da.tomtom);
			assertTrue("TomTom trip manager", tm != null);
			f.set(MainActivity.da.tomtom, Proxy.newProxyInstance(TripManager.class.getClassLoader(), new Class<?>[]{TripManager.class}, (p, m, args) -> {
				if (m.getName().equals("planTrip")) plannedTrips.add(args);
				return m.invoke(tm, args);
			}));
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
