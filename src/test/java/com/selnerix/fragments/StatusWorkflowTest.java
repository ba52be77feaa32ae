package com.selnerix.fragments;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.selnerix.dialog.ActivityQrScan;
import com.selnerix.statusandroid.AppRun;
import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.R;
import com.selnerix.utils.QRCode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The status buttons as a driver presses them while the server drives the state (C2), the
 * wrong-place warning (C10), the order barcode check (C9), accepting an order (C3), the pump-mixer
 * discharge end (C4), the dump-bin loading (C5) and the batch form at the plant (C6).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class StatusWorkflowTest {
	final AppRun run = new AppRun();
	MainActivity a;

	@After
	public void tearDown() {
		run.stop();
	}

	/** A TASK line: a current discharge task of order o, with the fields given as "index=value". */
	static String task(String o, String... fields) {
		String[] f = ("%s,1,2,2,1,6,1,0,0,0,,{{date-5}},25,15,40,{{b64:Site %s}},,{{b64:Other Town}},{{b64:Main Street 7}},47.5600,9.8300,200,300,"
				+ ",,,,,,,,8,0,,,,,12,{{b64:Plant North}},0,,,,,,,,0,,0,,,").replace("%s", o).split(",", -1);
		for (String kv : fields) {
			String[] p = kv.split("=", 2);
			f[Integer.parseInt(p[0])] = p[1];
		}
		return "TASK " + String.join(",", f);
	}

	/** Sends a new task list of one task and waits until the app shows it. */
	void onlyTask(String o, String... fields) throws Exception {
		run.serverSend("TASKS 1");
		run.serverSend(task(o, fields));
		assertTrue("task " + o, run.runUntil(() -> MainActivity.da.tasks.size() == 1 && MainActivity.da.tasks.get(0).orderno == Long.parseLong(o), 20000));
	}

	/** Presses a button and waits for the SETSTATE line it sends; returns that line. */
	String press(int id, String expect) throws Exception {
		((Button) a.findViewById(id)).performClick();
		assertTrue("sent " + expect, run.runUntil(run.serverOut, "APP> SETSTATE 4711," + expect, 20000));
		return AppRun.lastLine(run.serverOut, "APP> SETSTATE 4711," + expect);
	}

	/** The decoded extras field (the last one) of a SETSTATE line. */
	static String extras(String line) {
		String[] f = line.split(",", -1);
		return new String(Base64.getDecoder().decode(f[f.length - 1]), StandardCharsets.UTF_8);
	}

	/** The server sets the state; waits until the button of that state is green. */
	void serverState(String state, int greenButton) throws Exception {
		run.serverSend("STATE " + state + ",,1001");
		assertTrue("green after STATE " + state, run.runUntil(() -> greenOf(greenButton), 20000));
	}

	boolean greenOf(int id) {
		View b = a.findViewById(id);
		return shadowOf(b.getBackground()).getCreatedFromResId() == R.drawable.button_green;
	}

	void gps(double lat, double lon) throws Exception {
		run.gps(lat, lon);
	}

	int count(String text) {
		synchronized (run.serverOut) {
			return (int) run.serverOut.stream().filter(l -> l.contains(text)).count();
		}
	}

	/** Taps the barcode icon of the row and lets the camera see the code; returns the extras sent with the result. */
	String scan(TableRow row, String code) throws Exception {
		int before = count("APP> SETSTATE 4711,0,qrcode");
		shadowOf(a).clearNextStartedActivities();
		row.findViewById(R.id.bQRCodeScan).performClick();
		Intent scan = shadowOf(a).getNextStartedActivity();
		assertEquals("C9 scanner", ActivityQrScan.class.getName(), scan.getComponent().getClassName());
		Activity scanner = Robolectric.buildActivity(ActivityQrScan.class, scan).setup().get();
		Intent camera = shadowOf(scanner).getNextStartedActivityForResult().intent;
		shadowOf(scanner).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", QRCode.generateBitmap(code, 400)));
		assertTrue("C9 qrcode event", run.runUntil(() -> count("APP> SETSTATE 4711,0,qrcode") > before, 30000));
		return extras(AppRun.lastLine(run.serverOut, "APP> SETSTATE 4711,0,qrcode"));
	}

	String dialogText() {
		return AppRun.screenTexts(a).toString();
	}

	@Test
	public void statusWorkflow() throws Exception {
		run.startServer("src/test/resources/scenarios/statusworkflow.txt");
		run.pointProfileAt("127.0.0.1", run.port);
		a = run.start();
		assertTrue("scenario played", run.runUntil(run.serverOut, "scenario: done", 60000));
		assertTrue("tasks", run.runUntil(() -> MainActivity.da.tasks.size() == 2 && MainActivity.da.fm.getForm("DT5002_2") != null, 20000));
		assertTrue("C2 drive green", greenOf(R.id.btDrive));

		// C10 + C2: drive end 5 km away from the site warns once, and goes to the server; the
		// server's state makes the button green.
		gps(47.52, 9.78);
		run.run(500);
		press(R.id.btDriveEnd, "104,btnPressed");
		assertTrue("C10 warning in " + dialogText(), dialogText().contains("You are not at the target: Bridge Project"));
		ShadowDialog.getLatestDialog().dismiss();
		serverState("4,5", R.id.btDriveEnd);

		// C9: at drive end the order barcode icon of the first row scans; the result goes out with
		// the qrcode event; the right code marks the ticket scanned (green icon).
		TableRow r0 = (TableRow) ((TableLayout) a.findViewById(R.id.tbMainTasks)).getChildAt(0);
		assertEquals("C9 barcode icon", View.VISIBLE, r0.findViewById(R.id.bQRCodeScan).getVisibility());
		// A site code ("geo:lat,lon,max. distance") 5.8 km away does not match.
		String ex = scan(r0, "geo:47.56,9.83,200");
		assertTrue("C9 extras " + ex, ex.contains("qrcode=geo") && !ex.contains("scannedticket"));
		assertTrue("C9 distance shown in " + dialogText(), dialogText().contains("Distance: 5.8 km") && dialogText().contains("Retry"));
		ShadowDialog.getLatestDialog().dismiss();
		assertEquals("C9 form status", 0, MainActivity.da.fm.getForm("DT5002_2").orderBarcodeStatus);
		ex = scan(r0, "ORDER-5002");
		assertTrue("C9 extras " + ex, ex.contains("scannedticket=DT5002_2") && ex.contains("qrcode=ORDER-5002"));
		assertTrue("C9 match shown in " + dialogText(), dialogText().contains("QR code matches"));
		ShadowDialog.getLatestDialog().dismiss();
		assertEquals("C9 form status", 1, MainActivity.da.fm.getForm("DT5002_2").orderBarcodeStatus);

		// C2: work while the truck moves is refused with the standing-only notice.
		MainActivity.da.actLocation.setTime(System.currentTimeMillis());
		MainActivity.da.actLocation.setSpeed(20);
		a.findViewById(R.id.btWork).performClick();
		assertTrue("C2 notice in " + dialogText(), dialogText().contains("Only possible while the vehicle is standing."));
		assertEquals("C2 work not pressed", "Discharge", ((Button) a.findViewById(R.id.btWork)).getText().toString());
		ShadowDialog.getLatestDialog().dismiss();
		MainActivity.da.actLocation.setSpeed(0);

		// C2: work, work end, drive, each confirmed by the server.
		press(R.id.btWork, "101,btnPressed");
		assertTrue("C2 work time on the button", ((Button) a.findViewById(R.id.btWork)).getText().toString().matches("Discharge\\n\\d\\d:\\d\\d"));
		serverState("1,6", R.id.btWork);
		press(R.id.btWorkEnd, "102,btnPressed");
		serverState("2,7", R.id.btWorkEnd);
		press(R.id.btDrive, "103,btnPressed");
		serverState("3,4", R.id.btDrive);

		// C3: an order of type "other" shows the accept button instead of drive; accepting sends
		// ACCEPT and the accept event.
		onlyTask("5003", "2=4", "3=0", "4=0");
		assertEquals("C3 accept shown", View.VISIBLE, a.findViewById(R.id.bacceptorder).getVisibility());
		assertEquals("C3 drive hidden", View.GONE, a.findViewById(R.id.btDrive).getVisibility());
		a.findViewById(R.id.bacceptorder).performClick();
		assertTrue("C3 ACCEPT", run.runUntil(run.serverOut, "APP> ACCEPT 4711,", 20000));
		assertTrue("C3 task", AppRun.lastLine(run.serverOut, "APP> ACCEPT").endsWith(",5003,1,5003_1"));
		assertTrue("C3 state", run.runUntil(run.serverOut, "APP> SETSTATE 4711,103,acceptPressed", 20000));

		// C3: a locked order cannot be accepted: the driver is told, nothing is sent.
		onlyTask("5007", "2=4", "3=0", "4=0", "8=1", "10=1");
		a.findViewById(R.id.bacceptorder).performClick();
		assertTrue("C3 locked popup in " + dialogText(), dialogText().contains("The task is locked and cannot be accepted."));
		ShadowDialog.getLatestDialog().dismiss();
		run.run(1000);
		assertTrue("C3 locked: no ACCEPT", AppRun.lastLine(run.serverOut, "APP> ACCEPT").endsWith(",5003,1,5003_1"));

		// C4: for a pump-mixer task the first work end only records the discharge end; the
		// second is the work end.
		onlyTask("5004", "39=30");
		String first = press(R.id.btWorkEnd, "0,btnPressed");
		assertTrue("C4 extras " + extras(first), extras(first).contains("pumidischend=true") && extras(first).contains("pumidischendorderno=5004"));
		press(R.id.btWorkEnd, "102,btnPressed");

		// C5: work on a dump-bin task opens the bin dialog; the ids go to the server for a check,
		// its answer enables loading, which goes out as work with the ids.
		onlyTask("5005", "2=1", "46={{b64:Skips}}", "47=2", "48={{b64:B-1}}");
		a.findViewById(R.id.btWork).performClick();
		run.run(300);
		assertTrue("C5 dialog in " + dialogText(), dialogText().contains("B-1") && dialogText().contains("Skips"));
		android.app.AlertDialog d = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		LinearLayout rows = d.findViewById(R.id.dumpbin_list);
		assertFalse("C5 load disabled with an empty row", d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).isEnabled());
		((EditText) rows.getChildAt(1).findViewById(R.id.etDumpbinId)).setText("B-2");
		assertTrue("C5 DUMPBINIDS", run.runUntil(run.serverOut, "APP> DUMPBINIDS 4711,5005_1,Qi0x;Qi0y", 20000));
		// An error code for a bin keeps loading disabled. The answer names the check's change id.
		String id1 = AppRun.lastLine(run.serverOut, "APP> DUMPBINIDS 4711,5005_1,Qi0x;Qi0y").replaceAll(".*,", "");
		run.serverSend("DUMPBIN 5005_1," + id1 + ",0;2");
		EditText row1 = rows.getChildAt(0).findViewById(R.id.etDumpbinId);
		assertTrue("C5 checked", run.runUntil(() -> row1.getCurrentTextColor() == 0xff00ff00, 20000));
		assertFalse("C5 load disabled by the error", d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).isEnabled());
		run.serverSend("DUMPBIN 5005_1," + id1 + ",0;0");
		assertTrue("C5 checked ok", run.runUntil(() -> d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).isEnabled(), 20000));
		// A changed id is checked anew; the same answer as before applies again.
		((EditText) rows.getChildAt(1).findViewById(R.id.etDumpbinId)).setText("B-3");
		assertTrue("C5 checking", row1.getCurrentTextColor() == 0xffffa500);
		assertTrue("C5 DUMPBINIDS again", run.runUntil(run.serverOut, "APP> DUMPBINIDS 4711,5005_1,Qi0x;Qi0z", 20000));
		String id2 = AppRun.lastLine(run.serverOut, "APP> DUMPBINIDS 4711,5005_1,Qi0x;Qi0z").replaceAll(".*,", "");
		run.serverSend("DUMPBIN 5005_1," + id2 + ",0;0");
		assertTrue("C5 checked ok again", run.runUntil(() -> row1.getCurrentTextColor() == 0xff00ff00, 20000));
		// A late answer to the earlier check is dropped; the server's text is shown.
		run.serverSend("DUMPBIN 5005_1," + id1 + ",0;2");
		run.serverSend("DUMPBIN 5005_1," + id2 + ",0,{{b64:Bins checked}}");
		assertTrue("C5 server's text " + dialogText(), run.runUntil(() -> dialogText().contains("Bins checked"), 20000));
		assertTrue("C5 load enabled", d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).isEnabled());
		d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue("C5 load", run.runUntil(run.serverOut, "APP> SETSTATE 4711,101,dumpbindialog", 20000));
		String load = AppRun.lastLine(run.serverOut, "APP> SETSTATE 4711,101,dumpbindialog");
		assertTrue("C5 extras " + extras(load), extras(load).contains("dumpbinids="));

		// C6: a load with a batch form: at drive end the batch data go to the server; its error
		// turns the work button red and shows the text; work opens the visualisation.
		run.serverSend("FORM vi5006,{{b64:Batch 5006\\nMixing}},,{{b64:<html><body>Batch 5006</body></html>}},{{b64:silo=3}},{{b64:0}},5006,1,,,0,0,0,0,0,0,h-vi-5006");
		onlyTask("5006", "2=1", "3=1", "45={{b64:vi5006}}");
		assertTrue("C6 form", run.runUntil(() -> MainActivity.da.fm.getForm("vi5006") != null, 20000));
		serverState("4,5", R.id.btDriveEnd);
		assertTrue("C6 VISUCC", run.runUntil(run.serverOut, "APP> VISUCC 4711,vi5006,5006_1,", 20000));
		// C6: beside the batch form's work button the others show their own times (drive end).
		((Button) a.findViewById(R.id.btDriveEnd)).performClick();
		ShadowDialog.getLatestDialog().dismiss();
		a.updateButtonState();
		assertTrue("C6 drive end time", ((Button) a.findViewById(R.id.btDriveEnd)).getText().toString().matches("(?s).*\\n\\d\\d:\\d\\d"));
		run.serverSend("VISU vi5006,error,,{{b64:Silo 3 empty}}");
		assertTrue("C6 red", run.runUntil(() -> shadowOf(a.findViewById(R.id.btWork).getBackground()).getCreatedFromResId() == R.drawable.button_red, 20000));
		assertTrue("C6 error text in " + dialogText(), dialogText().contains("Silo 3 empty"));
		a.findViewById(R.id.btWork).performClick();
		assertTrue("C6 visualisation open", run.runUntil(run.serverOut, "APP> VISUSTATE 4711,vi5006,1", 20000));

		// C1: a task of another day shows its day and month.
		onlyTask("5008", "11={{date+2880}}");
		TextView when = ((TableLayout) a.findViewById(R.id.tbMainTasks)).getChildAt(0).findViewById(R.id.tvTimeDesc);
		assertTrue("C1 date " + when.getText(), run.runUntil(() -> when.getText().toString().matches("\\d\\d:\\d\\d \\d\\d\\.\\d\\d"), 20000));
	}
}
