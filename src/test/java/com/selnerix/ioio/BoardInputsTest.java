package com.selnerix.ioio;

import android.content.Context;

import com.selnerix.statusandroid.AppRun;
import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertTrue;

/** Jobs fed by the IO box's inputs and outputs (J3-J8, J14), one app start with the stand-in board. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class BoardInputsTest {
	final AppRun run = new AppRun();
	MainActivity a;

	@After
	public void tearDown() {
		run.stop();
	}

	/** The box dialog (long press on the IO box icon) for a moment, then closed. */
	String boxDialog() throws Exception {
		a.findViewById(R.id.ivioiostatus).performLongClick();
		run.run(1500);
		String t = AppRun.screenTexts(a).toString();
		ShadowDialog.getLatestDialog().dismiss();
		return t;
	}

	/** Runs until the server got a line with text after its first {@code from} lines. */
	boolean serverGets(int from, String text) throws Exception {
		return run.runUntil(() -> {
			synchronized (run.serverOut) {
				for (String l : run.serverOut.subList(from, run.serverOut.size())) if (l.contains(text)) return true;
			}
			return false;
		}, 15000);
	}

	@Test
	public void inputsAndOutputs() throws Exception {
		run.startServer("src/test/resources/scenarios/board.txt");
		run.pointProfileAt("127.0.0.1", run.port);
		// Truck settings: static discharge contact (active = closed), water meter in only with 2
		// impulses per litre, pump impulses on AIN 4 (100 per m³), air temperature on AIN 1
		// (10 °C per volt, -10 °C offset).
		RuntimeEnvironment.getApplication().getSharedPreferences("settings.xml", Context.MODE_PRIVATE).edit()
				.putString("distype", "2").putString("watertype", "3").putString("impulseperliter", "2")
				.putString("pumptype", "1").putString("pinmap_din_pump", "45").putString("pumpimpperm3", "100")
				.putString("pinmap_adc_airtemp", "32").putString("adc1kfactor", "10").putString("adc1doffset", "-10")
				.commit();
		a = run.start();
		run.startBoard("src/test/resources/boards/inputs.txt");
		assertTrue("box connected", run.runUntil(() -> MainActivity.da.devices.iobox.IsConnected()
				&& MainActivity.da.ioOutData.ioConnOk, 90000));
		run.boardSays("log \"CAN1 init ok\"");

		// J3: the discharge contact closes: the discharge state goes to the server at once.
		int n = run.serverOut.size();
		run.boardSays("level 28 0");
		assertTrue("J3 discharge state sent", serverGets(n, "APP> SETSTATE 4711,0,discharge,1,"));
		// J4, J6: 40 water meter impulses (20 L), 50 pump impulses (0.5 m³).
		run.boardSays("pulses 29 normal 40");
		run.boardSays("pulses 45 normal 50");
		// J5: water in starts the mixing time: the mixer LED output goes on.
		assertTrue("J5 mixer LED on", run.runUntil(run.boardOut, "OUTPUT pin 26 = 1", 15000));
		// J7: 1.10 V at AIN 1 is 3.25 V at the box input (hardware 4.0): 22.5 °C.
		assertTrue("J7 air temperature", run.runUntil(() -> Math.abs(MainActivity.da.mDat.airTemp - 22.5) < 0.05, 15000));
		String box = boxDialog();
		assertTrue("J3 discharging in " + box, box.contains("Drum discharge, Yes"));
		assertTrue("J4 water in " + box, box.contains("Water in, 20.00 L"));
		assertTrue("J5 mixer LED in " + box, box.contains("Mix lamp, On"));
		assertTrue("J6 pump impulses in " + box, box.contains("Pump, 50,"));
		assertTrue("J7 air temperature in " + box, box.contains("Air temperature, 22.5°C, 3.25 V"));

		// J5: the LED test in the box dialog makes the LED blink.
		a.findViewById(R.id.ivioiostatus).performLongClick();
		run.run(500);
		int b = run.boardOut.size();
		ShadowDialog.getLatestDialog().findViewById(R.id.bTestMixLed).performClick();
		assertTrue("J5 LED blinks", run.runUntil(() -> count(run.boardOut.subList(b, run.boardOut.size()), "OUTPUT pin 26 = ") >= 2, 10000));
		ShadowDialog.getLatestDialog().dismiss();

		// J8: ignition off: the ignition state goes to the server at once, with the pump quantity (J6).
		n = run.serverOut.size();
		run.boardSays("level 27 1");
		assertTrue("J8 ignition state sent", serverGets(n, "APP> SETSTATE 4711,0,ignition,"));
		assertTrue("J6 pump quantity sent", AppRun.lastLine(run.serverOut, "APP> SETSTATE 4711,0,ignition,").contains(",0.50,"));

		// J14: the app set the box's watchdogs (hard reset after 600 s, USB reset after 1200 s).
		assertTrue("J14 hard watchdog", AppRun.lastLine(run.boardOut, "0A watchdog hard reset 600 s -> FF 00") != null);
		assertTrue("J14 USB watchdog", AppRun.lastLine(run.boardOut, "0A watchdog USB reset 1200 s -> FF 00") != null);
		// J14: the box's log shows in the IO dialog (Tools -> BLT IO-Box); its Reset reboots the
		// box, which connects again.
		assertTrue("J14 log fetched", run.runUntil(run.boardOut, "EF log -> 12 bytes", 40000));
		a.findViewById(R.id.btTools).performClick();
		AppRun.choose("BLT IO-Box");
		run.run(3500);
		String io = AppRun.screenTexts(a).toString();
		assertTrue("J14 log in " + io, io.contains("43 41 4E 31 20 69 6E 69 74 20 6F 6B"));
		int connections = MainActivity.da.countNewIOIOCon;
		assertTrue("J14 connections in " + io, io.contains("New Connections, " + connections + " /"));
		ShadowDialog.getLatestDialog().findViewById(R.id.bIOIOReset).performClick();
		assertTrue("J14 box reset", run.runUntil(run.boardOut, "HARD RESET requested", 10000));
		assertTrue("J14 box back", run.runUntil(() -> MainActivity.da.countNewIOIOCon == connections + 1 && MainActivity.da.devices.iobox.IsConnected(), 30000));
	}

	static int count(List<String> lines, String text) {
		int c = 0;
		for (String l : lines) if (l.contains(text)) c++;
		return c;
	}
}
