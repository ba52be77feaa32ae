package com.selnerix.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.selnerix.apis.SygicApi;
import com.selnerix.apis.SygicApplication;
import com.selnerix.dialog.MapActivity;
import com.selnerix.statusandroid.AppRun;
import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.R;
import com.selnerix.statusandroid.Tools;
import com.sygic.sdk.remoteapi.ApiItinerary;
import com.sygic.sdk.remoteapi.model.StopOffPoint;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Navigation on a device with the Sygic truck navigation: via-point navigation with the route of
 * the server (D1, handed to Sygic, D3) and the map screen's state messages (D2).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class NavigationTest {
	final AppRun run = new AppRun();

	@After
	public void tearDown() {
		run.stop();
	}

	@Test
	public void viaPointNavigationAndMapScreen() throws Exception {
		run.startServer("src/test/resources/scenarios/homepage.txt");
		run.pointProfileAt("127.0.0.1", run.port);
		Context ctx = RuntimeEnvironment.getApplication();
		// The profile's "navigation with via points" setting; the Sygic service is installed.
		ctx.getSharedPreferences("settings.xml", Context.MODE_PRIVATE).edit().putBoolean("viapointnavi", true).commit();
		shadowOf(ctx.getPackageManager()).addServiceIfNotPresent(new ComponentName("com.sygic.truck", "com.sygic.truck.SygicService"));
		MainActivity a = run.start();
		assertTrue("scenario played", run.runUntil(run.serverOut, "scenario: done", 60000));
		assertTrue("tasks", run.runUntil(() -> MainActivity.da.tasks.size() == 2, 20000));
		assertTrue("D3 Sygic connected", SygicApplication.isService());

		run.gps(47.25, 9.75);

		// D1: the navigation icon asks the server for the route from here to the plant; the
		// route's points go to Sygic as via points and Sygic comes to the front (D3: the app's
		// show call starts it, and the app hears it started).
		assertFalse("D3 Sygic not yet started", SygicApplication.sRunning);
		TableLayout tbl = a.findViewById(R.id.tbMainTasks);
		((TableRow) tbl.getChildAt(0)).findViewById(R.id.bMainNavi).performClick();
		assertTrue("D1 GETROUTE", run.runUntil(run.serverOut, "APP> GETROUTE 9.750000,47.250000,9.740000,47.500000,0.5", 20000));
		assertTrue("D1 route to Sygic", run.runUntil(() -> itinerary() != null, 20000));
		List<StopOffPoint> route = itinerary();
		assertTrue("D1 via points " + route.size(), route.size() > 2);
		assertEquals("D1 via points", MainActivity.da.routePositions.size(), route.size());
		assertEquals("D1 start", 975000, route.get(0).getLocation().getX());
		assertEquals("D1 target", 4750000, route.get(route.size() - 1).getLocation().getY());
		assertEquals("D1 point types", 3, route.get(0).getPointType());
		assertEquals("D1 point types", 2, route.get(route.size() - 1).getPointType());
		assertTrue("D3 Sygic in front", run.runUntil(() -> SygicApplication.sRunning, 20000));
		// D1: a route through every point of a list ends, its itinerary holding all the points.
		Thread every = new Thread(() -> SygicApi.startEveryRoute(new ArrayList<>(Arrays.asList(
				new Tools.LatLon(9.7f, 47.3f), new Tools.LatLon(9.8f, 47.4f), new Tools.LatLon(9.9f, 47.5f)))));
		every.setDaemon(true);
		every.start();
		assertTrue("D1 every route ends", run.runUntil(() -> !every.isAlive(), 20000));
		assertEquals("D1 every route", 3, itinerary().size());

		// D2: the map of the second task tells the server it is open (and refreshed), and closed.
		((TableRow) tbl.getChildAt(1)).findViewById(R.id.bMainNavi).performClick();
		Intent mapIntent = shadowOf(a).getNextStartedActivity();
		ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class, mapIntent).setup();
		assertTrue("D2 open", run.runUntil(run.serverOut, "APP> MAPSTATE 4711,1,5001_2", 20000));
		assertTrue("D2 refresh", run.runUntil(run.serverOut, "APP> MAPSTATE 4711,2,5001_2", 20000));
		map.pause().stop();
		assertTrue("D2 closed", run.runUntil(run.serverOut, "APP> MAPSTATE 4711,0,5001_2", 20000));
		map.destroy();
	}

	static List<StopOffPoint> itinerary() {
		try {
			return ApiItinerary.getItineraryList(SygicApplication.MYROUTENAME, 0);
		} catch (Exception e) {
			return null;
		}
	}
}
