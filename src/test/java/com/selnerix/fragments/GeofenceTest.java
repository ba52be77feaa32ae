package com.selnerix.fragments;

import android.widget.Button;

import com.selnerix.statusandroid.AppRun;
import com.selnerix.statusandroid.Constant;
import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Without a server connection the status follows the position (C11): standing inside the site's
 * arrival radius ends the drive; driving out of the leave radius ends the work, then drives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class GeofenceTest {
	final AppRun run = new AppRun();
	MainActivity a;

	@After
	public void tearDown() {
		run.stop();
	}

	/** One GPS fix a second, moving north by dLat each time, until cond holds (at most steps fixes). */
	boolean move(double lat, double lon, double dLat, int steps, BooleanSupplier cond) throws Exception {
		for (int i = 0; i < steps; i++) {
			AppRun.gpsFix(lat + i * dLat, lon, 0);
			run.run(1000);
			if (cond.getAsBoolean()) return true;
		}
		return false;
	}

	@Test
	public void statusFollowsThePositionWhileOffline() throws Exception {
		run.startServer("src/test/resources/scenarios/statusworkflow.txt");
		run.pointProfileAt("127.0.0.1", run.port);
		a = run.start();
		assertTrue("scenario played", run.runUntil(run.serverOut, "scenario: done", 60000));
		assertTrue("tasks", run.runUntil(() -> MainActivity.da.tasks.size() == 2, 20000));
		// The driver left the plant (drive), then the connection is lost.
		a.findViewById(R.id.btDrive).performClick();
		assertTrue("drive sent", run.runUntil(run.serverOut, "APP> SETSTATE 4711,103,btnPressed", 20000));
		run.stopServer();
		assertTrue("offline", run.runUntil(() -> MainActivity.da.conState != Constant.ConnectionState.connected, 20000));

		// C11: standing 10 m from the site (arrival radius 200 m) ends the drive.
		assertTrue("C11 drive end", move(47.5601, 9.83, 0, 20, () -> MainActivity.da.curStateEnum == Constant.CurState.vsDriveEnd));
		assertTrue("C11 drive end green", shadowOf(a.findViewById(R.id.btDriveEnd).getBackground()).getCreatedFromResId() == R.drawable.button_green);

		// The driver starts the discharge; driving away beyond the leave radius (300 m) ends the
		// work and then switches to drive.
		((Button) a.findViewById(R.id.btWork)).performClick();
		assertTrue("work (local)", MainActivity.da.curStateEnum == Constant.CurState.vsWork);
		assertTrue("C11 work end, drive", move(47.5601, 9.83, 0.0003, 40, () -> MainActivity.da.curStateEnum == Constant.CurState.vsDrive));
		assertTrue("C11 work end stamped", MainActivity.da.stateSwitchDates[Constant.CurState.vsWorkEnd.state].getTime() > 0);
	}
}
