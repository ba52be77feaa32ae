package com.selnerix.ioio;

import android.content.Context;

import com.selnerix.dialog.DialogLiebherr;
import com.selnerix.statusandroid.AppRun;
import com.selnerix.statusandroid.Fms;
import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertTrue;

/** Jobs fed by the IO box's vehicle buses and UART 1 (J9-J13), one app start with the stand-in board. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class BoardBusTest {
	final AppRun run = new AppRun();
	MainActivity a;

	@After
	public void tearDown() {
		run.stop();
	}

	String toolsDialog(String entry) throws Exception {
		a.findViewById(R.id.btTools).performClick();
		AppRun.choose(entry);
		run.run(2500);
		String t = AppRun.screenTexts(a).toString();
		ShadowDialog.getLatestDialog().dismiss();
		return t;
	}

	@Test
	public void busData() throws Exception {
		run.startServer("src/test/resources/scenarios/board.txt");
		run.pointProfileAt("127.0.0.1", run.port);
		// Truck settings: a VDO tachograph on the K-line; water counter type AI, which the remote
		// display needs.
		RuntimeEnvironment.getApplication().getSharedPreferences("settings.xml", Context.MODE_PRIVATE).edit()
				.putString("tachotype", "1").putString("watertype", "4").commit();
		a = run.start();
		run.startBoard("src/test/resources/boards/bus.txt");
		assertTrue("box connected", run.runUntil(() -> MainActivity.da.devices.iobox.IsConnected()
				&& MainActivity.da.ioOutData.ioConnOk, 90000));
		// J10: the FMS values from the CAN buffers go to the server and show in Tools -> FMS Status.
		assertTrue("J10 FMS message", run.runUntil(run.serverOut, "APP> FMS 4711,125000.00,,80,12000.000,100000000,", 30000));
		// J12: the VDO frames on the K-line go to the server.
		assertTrue("J12 K-line message", run.runUntil(run.serverOut, "APP> KLINE 4711,", 30000));
		assertTrue("J12 VIN and driver card sent", AppRun.lastLine(run.serverOut, "APP> KLINE 4711,")
				.contains(",REYwMDAwMDAxMjM0NTYwMQ==,") /* DF00000012345601 */);
		String fms = toolsDialog("FMS Status");
		for (String row : new String[]{"Vehicle Distance, 100000000m", "Engine Hours, 12000.000h", "Fuel Level, 80%", "Fuel Used, 125000.00l"})
			assertTrue("J10 " + row + " in " + fms, fms.contains(row));
		for (String row : new String[]{"Driver ID 1, DF00000012345601", "Driver ID Card 1, 1", "Driver 1 State, 3"})
			assertTrue("J12 " + row + " in " + fms, fms.contains(row));
		// J11: the Liebherr mixer data show in Tools -> mixer state.
		String lb = toolsDialog(DialogLiebherr.getCaption());
		for (String row : new String[]{"Betriebszeit Mischen (h), 1500", "Trommelstatus, 2", "Temperatur Luft (°C), 25"})
			assertTrue("J11 " + row + " in " + lb, lb.contains(row));
		// J10, J12 in the box dialog: K-line ok with the VIN, FMS ok.
		a.findViewById(R.id.ivioiostatus).performLongClick();
		run.run(1500);
		String box = AppRun.screenTexts(a).toString();
		assertTrue("J12 K-line in " + box, box.contains("Tacho (K-Line), Ok, WDB9634031L123456"));
		assertTrue("J10 FMS in " + box, box.contains("FMS (CAN), Ok"));
		// J9: the remote display test in the box dialog switches the display on (OUT 2) and
		// writes Nextion commands on UART 1.
		ShadowDialog.getLatestDialog().findViewById(R.id.bTestRemoteDisplay).performClick();
		assertTrue("J9 display power on", run.runUntil(run.boardOut, "OUTPUT pin 4 = 1", 15000));
		assertTrue("J9 display commands", run.runUntil(run.boardOut, ".txt=\"", 15000));
		ShadowDialog.getLatestDialog().dismiss();

		// J13: the server opens a tacho download: the box opens its tacho CAN, the app relays the
		// server's authentication APDU to the tachograph and its answer (90 00) back.
		run.serverSend("TACHO 1,,");
		assertTrue("J13 download started", run.runUntil(run.serverOut, "APP> TACHOSTATE 4711,1,", 20000));
		run.serverSend("TACHO 2,AKQ=,");
		assertTrue("J13 tachograph answer relayed", run.runUntil(run.serverOut, "APP> TACHODATA 4711,2,kAA=", 20000));
		run.serverSend("TACHO 3,,");
		assertTrue("J13 transfer ended", run.runUntil(run.boardOut, "BE end tacho transfer -> FF 00", 20000));
		// Then the server asks for one file (data type 1): the app downloads it in blocks and
		// sends it to the server.
		run.serverSend("TACHO 11,,AQ==");
		assertTrue("J13 file sent", run.runUntil(run.serverOut, "APP> TACHOFILE 4711,TachoData_1_.ok,qqqqqqqq", 30000));

		// J10: Squarell FMS text on UART 1: a message closed by its "$" counts at once.
		run.boardSays("uart1 \"$FMS1" + ",".repeat(20) + "12.5$\"");
		assertTrue("J10 Squarell service distance", run.runUntil(() -> "12500".equals(MainActivity.da.sharedIOInfo.fmsD.getValue(Fms.FmsKeys.servicedistance)), 15000));
	}
}
