package com.selnerix.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.selnerix.dialog.MapActivity;
import com.selnerix.statusandroid.AppRun;
import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home page (102) as a driver uses it: the task list (C1), a task's detail (C7), the truck
 * info with the server's W/C data (C8) and the row icons that navigate (C12).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class HomePageTest {
	final AppRun run = new AppRun();

	@After
	public void tearDown() {
		run.stop();
	}

	static TextView text(TableRow row, int id) {
		return (TextView) row.findViewById(id);
	}

	@Test
	public void taskListDetailTruckInfoAndNavigation() throws Exception {
		run.startServer("src/test/resources/scenarios/homepage.txt");
		run.pointProfileAt("127.0.0.1", run.port);
		MainActivity a = run.start();
		assertTrue("scenario played", run.runUntil(run.serverOut, "scenario: done", 60000));
		assertTrue("tasks", run.runUntil(() -> MainActivity.da.tasks.size() == 2, 20000));
		run.run(500);

		// C1: one row per task; time, target, activity; first row bold, the next grey; button
		// captions from the current task.
		TableLayout tbl = a.findViewById(R.id.tbMainTasks);
		assertEquals("C1 rows", 2, tbl.getChildCount());
		TableRow r0 = (TableRow) tbl.getChildAt(0), r1 = (TableRow) tbl.getChildAt(1);
		assertTrue("C1 target of row 0: " + text(r0, R.id.tvTaskDesc).getText(),
				text(r0, R.id.tvTaskDesc).getText().toString().startsWith("Plant North"));
		assertEquals("C1 activity of row 1", "Discharge", text(r1, R.id.tvActivityDesc).getText().toString());
		assertTrue("C1 time of row 0: " + text(r0, R.id.tvTimeDesc).getText(),
				text(r0, R.id.tvTimeDesc).getText().toString().matches("\\d\\d:\\d\\d.*"));
		assertEquals("C1 row 0 bold", Typeface.BOLD, text(r0, R.id.tvTaskDesc).getTypeface().getStyle());
		assertEquals("C1 row 1 grey", Color.GRAY, text(r1, R.id.tvTaskDesc).getCurrentTextColor());
		List<String> texts = AppRun.screenTexts(a);
		assertTrue("C1 work buttons in " + texts, texts.contains("Load") && texts.contains("Load end"));
		assertEquals("C1 ticket icon (print ticket)", View.VISIBLE, r0.findViewById(R.id.bDelticketPrint).getVisibility());
		run.serverSend("STATE 3,4,LoadReady,1001");
		assertTrue("C1 load ready", run.runUntil(() -> "Load ready".equals(((TextView) a.findViewById(R.id.btDriveEnd)).getText().toString()), 20000));

		// C7: tapping a row opens the detail, asks the server for the task's info and shows the
		// rows the server answers.
		r1.performClick();
		assertTrue("C7 GETINFO", run.runUntil(run.serverOut, "APP> GETINFO 4711,5001_2,0", 20000));
		texts = AppRun.screenTexts(a);
		assertTrue("C7 detail in " + texts, texts.toString().contains("Main Street 7") && texts.contains("requested"));
		run.serverSend("TASKINFO 5001_2,0,{{b64:Gate 3 is closed}},{{now}},1,,,{{b64:Pump\tP-42}}");
		assertTrue("C7 info shown", runUntilScreen(a, "Gate 3 is closed", 20000));
		texts = AppRun.screenTexts(a);
		assertTrue("C7 extra row in " + texts, texts.contains("P-42"));
		ShadowDialog.getLatestDialog().dismiss();
		// The rows of that answer belong to task 2: the detail of task 1 shows them not.
		r0.performClick();
		assertTrue("C7 GETINFO task 1", run.runUntil(run.serverOut, "APP> GETINFO 4711,5001_1,0", 20000));
		texts = AppRun.screenTexts(a);
		assertTrue("C7 detail of task 1 in " + texts, texts.toString().contains("Industrial Road 1") && !texts.contains("P-42"));
		ShadowDialog.getLatestDialog().dismiss();

		// C8: the first column asks for the W/C info while the task has none and waits; the
		// server's answer opens the truck info.
		r0.findViewById(R.id.llTaskFirstCol).performClick();
		assertTrue("C8 GETINFO", run.runUntil(run.serverOut, "APP> GETINFO 4711,5001_1,1", 20000));
		assertTrue("C8 waiting", MainActivity.da.truckInfoWaiting.isShowing());
		run.serverSend("TASKINFO 5001_1,1,,,0,{{b64:Max. 20 l water}},{{b64:{\"watermax\":200,\"txttbl\":[{\"txt\":\"F3\",\"water\":0,\"target\":45}]}}}");
		assertTrue("C8 truck info shown", runUntilScreen(a, "Max. 20 l water", 20000));
		ShadowDialog.getLatestDialog().dismiss();
		run.run(500);
		assertEquals("C8 info icon", View.VISIBLE, r0.findViewById(R.id.bTaskInfo).getVisibility());
		// With the W/C data known, the icon opens the truck info at once.
		r0.findViewById(R.id.bTaskInfo).performClick();
		assertTrue("C8 opened directly", ShadowDialog.getLatestDialog().isShowing() && !MainActivity.da.truckInfoWaiting.isShowing());
		assertTrue("C8 info shown again", runUntilScreen(a, "Max. 20 l water", 5000));
		ShadowDialog.getLatestDialog().dismiss();

		// C12: the navigation icon of row 0 navigates to the plant (the Sygic link) and follows
		// the plant; the icon of row 1 opens the map of that task.
		shadowOf(a).clearNextStartedActivities();
		r0.findViewById(R.id.bMainNavi).performClick();
		Intent navi = shadowOf(a).getNextStartedActivity();
		assertNotNull("C12 navigation started", navi);
		assertEquals("C12 target", "com.sygic.aura://coordinate|9.740000|47.500000|drive", navi.getDataString());
		assertTrue("C12 FOLLOWPLANT", run.runUntil(run.serverOut, "APP> FOLLOWPLANT 4711,", 20000));
		assertTrue("C12 plant 12", AppRun.lastLine(run.serverOut, "APP> FOLLOWPLANT").endsWith(",12"));
		assertTrue("C12 toast " + ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("12"));
		r1.findViewById(R.id.bMainNavi).performClick();
		Intent map = shadowOf(a).getNextStartedActivity();
		assertEquals("C12 map", MapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("C12 map task", 1, map.getIntExtra("taskindex", -1));
	}

	boolean runUntilScreen(MainActivity a, String text, long ms) throws Exception {
		return run.runUntil(() -> AppRun.screenTexts(a).toString().contains(text), ms);
	}
}
