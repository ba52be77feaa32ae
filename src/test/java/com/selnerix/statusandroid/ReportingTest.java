package com.selnerix.statusandroid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.widget.EditText;

import com.selnerix.ioio.IoioLooper2;
import com.selnerix.threading.UIUpdate;
import com.selnerix.utils.MasterData;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The automatic reporting to the dispatch server (jobs H1-H12 and the upload of finished
 * tachograph files; H7/H8, FMS and K-line, in BoardBusTest), one app start against
 * scenarios/reporting.txt. Board data enter through the app's own entry points for them (UIUpdate
 * batches, MainData.handleMasterData), the GPS through the location manager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ReportingTest {
	final AppRun run = new AppRun();

	@After
	public void tearDown() {
		run.stop();
	}

	/** The fields of the app lines "cmd ..." the server got so far. */
	List<String[]> got(String cmd) {
		List<String[]> res = new ArrayList<>();
		synchronized (run.serverOut) {
			for (String l : run.serverOut)
				if (l.startsWith("APP> " + cmd + " "))
					res.add(l.substring(5 + cmd.length() + 1).split(",", -1));
		}
		return res;
	}

	/** Runs the app until the server got a line "cmd ..." whose field i equals value; returns its fields. */
	String[] waitFor(String cmd, int i, String value) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			for (String[] f : got(cmd))
				if (i < f.length && (value == null || f[i].equals(value)))
					return f;
			assertTrue(cmd + " with field " + i + " = " + value + " not sent", System.currentTimeMillis() < end);
			run.run(200);
		}
	}

	static String unb64(String s) {
		return new String(android.util.Base64.decode(s, android.util.Base64.NO_WRAP), StandardCharsets.UTF_8);
	}

	/** A GPS fix as the receiver delivers it. */
	void gps(double lat, double lon, float bearing) {
		AppRun.gpsFix(lat, lon, bearing);
	}

	/** Board data as the IO thread hands them to the UI thread. */
	void board(IoioLooper2.IoOutData d) throws Exception {
		UIUpdate u = new UIUpdate();
		u.ioData = d;
		u.post();
		run.run(300);
	}

	static EditText findEdit(android.view.View v) {
		if (v instanceof EditText)
			return (EditText) v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				EditText e = findEdit(((android.view.ViewGroup) v).getChildAt(i));
				if (e != null)
					return e;
			}
		return null;
	}

	void onUi(Runnable r) throws Exception {
		MainActivity.da.ha.post(r);
		run.run(300);
	}

	@Test
	public void reportsInTheBackground() throws Exception {
		// A finished tachograph download waits in TachoFilesTemp from the last run.
		File temp = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Simma/TachoFilesTemp");
		temp.mkdirs();
		Files.write(new File(temp, "C_1001.ddd.ok").toPath(), new byte[]{1, 2, 3});
		// The water counter is entered by hand (settings).
		RuntimeEnvironment.getApplication().getSharedPreferences("settings.xml", Context.MODE_PRIVATE).edit()
				.putString("watertype", "1").commit();
		run.startServer("src/test/resources/scenarios/reporting.txt");
		run.pointProfileAt("127.0.0.1", run.port);
		MainActivity a = run.start();
		assertTrue("scenario played", run.runUntil(run.serverOut, "scenario: done", 60000));

		// H11: first start of this app version -> the public settings (the log shows their start).
		String pub = waitFor("PUBSETTINGS", 3, null)[3];
		pub = unb64(pub.substring(0, Math.min(pub.length(), 200)));
		assertTrue("H11 settings " + pub, pub.startsWith("version="));

		// Tacho files: the pending file goes up; its OK moves it to TachoFiles/<name>.send.
		assertEquals("tacho file content", "AQID", waitFor("TACHOFILE", 1, "C_1001.ddd.ok")[2]);
		File sent = new File(temp.getParentFile(), "TachoFiles/C_1001.ddd.send");
		for (int i = 0; i < 50 && !sent.exists(); i++)
			run.run(200);
		assertTrue("tacho file moved", sent.exists() && !new File(temp, "C_1001.ddd.ok").exists());

		// H2: connected -> PING; its OK measures the round trip.
		waitFor("PING", 0, "4711");
		for (int i = 0; i < 50 && MainActivity.da.lastPingReceived.getTime() <= 0; i++)
			run.run(200);
		assertTrue("H2 ping answered", MainActivity.da.lastPingReceived.getTime() > 0 && MainActivity.da.lastPingDuraction != null);

		// H4: connected -> the drum state (no impulses: steady).
		waitFor("DRUMSTATE", 2, "steady");

		// H1: driving north at about 70 km/h, then standing: drive start, distance, drive stop,
		// each with a DEBUG line of the event.
		double lat = 47.5;
		for (int i = 0; i < 24 && got("SETSTATE").stream().noneMatch(f -> f[2].equals("distance_traveled")); i++) {
			gps(lat, 9.74, 0f);
			lat += 0.00018; // 20 m
			run.run(1000);
		}
		String[] start = waitFor("SETSTATE", 2, "drive_start");
		assertTrue("H1 position in the state message", start[5].startsWith("47.5") && start[6].startsWith("9.74"));
		waitFor("SETSTATE", 2, "distance_traveled");
		for (int i = 0; i < 20 && got("SETSTATE").stream().noneMatch(f -> f[2].equals("drive_stop")); i++) {
			gps(lat, 9.74, 0f);
			run.run(1000);
		}
		waitFor("SETSTATE", 2, "drive_stop");
		List<String> debug = new ArrayList<>();
		assertTrue("H1 debug lines " + debug, run.runUntil(() -> {
			debug.clear();
			for (String[] f : got("DEBUG"))
				debug.add(unb64(f[2]));
			return debug.stream().anyMatch(s -> s.startsWith("EVENT START")) && debug.stream().anyMatch(s -> s.startsWith("EVENT STOP"));
		}, 20000));

		// H3: the board counts drum impulses (mixing) -> state message with event load;
		// H4: the drum state becomes mixing.
		onUi(() -> {
			MasterData md = new MasterData();
			md.drumMix = 3;
			MainActivity.da.handleMasterData(md);
			MainActivity.da.handleMasterData(md);
		});
		waitFor("SETSTATE", 2, "load");
		waitFor("DRUMSTATE", 2, "mixing");

		// H9: the server writes to the box port ioser1; the port's answer goes back as SERIALDATA.
		run.serverSend("SERIAL ioser1,{{b64:AT}}");
		run.run(1500);
		IoioLooper2.IoOutData d = new IoioLooper2.IoOutData();
		d.ser1Data.addData("OK\r\n".getBytes(StandardCharsets.US_ASCII));
		board(d);
		assertEquals("H9 serial answer", Tools.encodeB64("OK\r\n"), waitFor("SERIALDATA", 1, "ioser1")[4]);

		// H11: a box with new firmware -> the vehicle info.
		d = new IoioLooper2.IoOutData();
		d.verAppFirm = "BLT9.9.9";
		board(d);
		waitFor("VEHINFO", 4, Tools.encodeB64("BLT9.9.9"));

		// H5: the server switches real-time data on -> REALTIME batches (no sensor data: only the length).
		run.serverSend("REALTIMECONF 1,0,100,1000,0");
		JSONObject rt = new JSONObject(unb64(waitFor("REALTIME", 2, "100")[3]));
		assertTrue("H5 batch " + rt, rt.has("datalength") && rt.getJSONArray("data").length() == 0);
		// Drum impulses meanwhile -> a batch with the slots, the impulses in their slot ("m").
		onUi(() -> {
			MasterData md = new MasterData();
			md.drumMix = 2;
			MainActivity.da.handleMasterData(md);
		});
		String batches = "";
		for (int i = 0; i < 50 && !batches.contains("\"m\":2"); i++) {
			run.run(300);
			batches = "";
			for (String[] f : got("REALTIME"))
				batches += unb64(f[3]);
		}
		assertTrue("H5 slot data " + batches, batches.contains("\"m\":2"));
		run.serverSend("REALTIMEOFF");

		// H6: the server switches Wi-Fi scans on -> SCANINFO with the networks seen.
		WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		ScanResult sr = new ScanResult();
		sr.BSSID = "00:11:22:33:44:55";
		sr.SSID = "Plant-WLAN";
		sr.level = -60;
		shadowOf(wm).setScanResults(Collections.singletonList(sr));
		run.serverSend("SCANCONF wlan,1,1000,0,0");
		run.run(1500);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		String scans = "";
		for (int i = 0; i < 50 && !scans.contains("00:11:22:33:44:55"); i++) {
			run.run(300);
			for (String[] f : got("SCANINFO"))
				scans += unb64(f[3]);
		}
		assertTrue("H6 scan report " + scans, scans.contains("00:11:22:33:44:55") && scans.contains("Plant-WLAN"));
		run.serverSend("SCANOFF");

		// H10: the server asks for the log with a new file -> the log file goes up.
		run.serverSend("GETLOG 1");
		assertTrue("H10 log file", unb64(waitFor("LOGFILE", 1, "1")[2]).length() > 0);

		// H12: the driver enters the drum water by hand -> state message guiwater (extras stay
		// for the next one); a long press on the connection icon sends a state message.
		android.view.View water = a.findViewById(R.id.teStatusDrumWater);
		assertTrue("H12 drum water shown", water.isShown());
		water.performClick();
		run.run(200);
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText e = findEdit(dlg.getWindow().getDecorView());
		e.setText("300");
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("H12 no extras", "", waitFor("SETSTATE", 2, "guiwater")[17]);
		a.findViewById(R.id.ivConnState).performLongClick();
		waitFor("SETSTATE", 2, "manual_longpress");
	}
}
