package com.selnerix.ioio;

import android.content.Context;

import com.selnerix.dialog.DialogLiebherr;
import com.selnerix.statusandroid.AppRun;
import com.selnerix.statusandroid.Constant;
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

import static org.junit.Assert.assertEquals;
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
		// J10: FMS text on UART 1 (Squarell) in two pieces: service distance 1234 km.
		run.boardSays("uart1 \"$FMS1,,,,,,,,,,,,,,,,,,,,12\"");
		assertTrue("J10 first piece read", run.runUntil(() -> MainActivity.da.ioOutData.sRecPackets[0] >= 27, 10000));
		run.boardSays("uart1 \"34\\r\\n$FMS\"");
		assertTrue("J10 Squarell service distance", run.runUntil(() -> "1234000".equals(MainActivity.da.sharedIOInfo.fmsD.getValue(Fms.FmsKeys.servicedistance)), 10000));
		// J12: the VDO frames on the K-line go to the server.
		assertTrue("J12 K-line message", run.runUntil(run.serverOut, "APP> KLINE 4711,", 30000));
		assertTrue("J12 VIN and driver card sent", AppRun.lastLine(run.serverOut, "APP> KLINE 4711,")
				.contains(",REYwMDAwMDAxMjM0NTYwMQ==,") /* DF00000012345601 */);
		// J12: a frame at 09:15:50, local offset +3 h, ignition off: 2 h 20 s after the frames before.
		long t = Long.parseLong(AppRun.lastLine(run.serverOut, "APP> KLINE 4711,").split(",")[2]);
		String want = "," + (t + 7220000) + ",";
		// Typed just after a regular frame was decoded, so that it arrives while the line is quiet and
		// is decoded on its own, not in one batch with a regular frame.
		long ok = a.ioioLooper.lastOkKLine;
		assertTrue("J12 regular frame decoded", run.runUntil(() -> a.ioioLooper.lastOkKLine != ok, 15000));
		run.boardSays("kline 55 \"DTCO\" 01  C8 0F 09 05 41 27 7D 80  03 10 00 00 le16:12800 le32:20000000 le32:2000 00 00 00 00  00 00  08 \"B-XY 123\" 11 \"WDB9634031L123456\" 10 \"DF00000012345601\" 00  xor");
		assertTrue("J12 seconds and offset", run.runUntil(run.serverOut, want, 10000));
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
		// J9: the display's version packet ('#', 'V', four bytes) after a stray byte, split over two reads.
		run.boardSays("uart1 00 23 56");
		assertTrue("J9 first part read", run.runUntil(() -> !MainActivity.da.remoteDisplay.toString().contains("totalrec:0;"), 15000));
		run.boardSays("uart1 \"v1.1\"");
		assertTrue("J9 display version", run.runUntil(() -> MainActivity.da.remoteDisplay.toString().contains("version=1.1.0"), 15000));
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
		assertTrue("J10 Squarell message closed by its $", run.runUntil(() -> "12500".equals(MainActivity.da.sharedIOInfo.fmsD.getValue(Fms.FmsKeys.servicedistance)), 15000));
	}

	/** J12 with a Stoneridge tachograph: data one byte short, and data short of the VIN its flags announce, decode to no result. */
	@Test
	public void stoneridgeShortFrames() {
		assertEquals(KlineDecoder.Kline_DcodeError.toshort, stoneridge(26, 0).decodeState);
		assertEquals(KlineDecoder.Kline_DcodeError.exception, stoneridge(28, 1).decodeState);
	}

	static KlineDecoder stoneridge(int len, int flags) {
		byte[] b = new byte[len + 3];
		b[0] = b[1] = b[2] = -1;
		b[3] = (byte) len;
		b[4] = (byte) flags;
		for (int i = 3; i < b.length - 1; i++) b[b.length - 1] -= b[i];
		KlineDecoder k = new KlineDecoder();
		k.decodePacket(b, Constant.TachoType.stoneridge);
		return k;
	}
}
