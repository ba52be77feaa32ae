package com.selnerix.ioio;

import android.content.Context;
import android.widget.ImageView;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stand-in IO box with the app: the box is reported connected, its versions show in the IO
 * dialog, and drum impulses on its discharge pin reach the drum and discharge figures (jobs J1, J2).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class BoardTest {
	final AppRun run = new AppRun();

	@After
	public void tearDown() {
		run.stop();
	}

	@Test
	public void boardConnectsShowsVersionsAndDrumImpulsesReachTheFigures() throws Exception {
		run.startServer("src/test/resources/scenarios/board.txt");
		run.pointProfileAt("127.0.0.1", run.port);
		// Truck settings: drum rotations on the discharge input, 10 impulses per m³.
		RuntimeEnvironment.getApplication().getSharedPreferences("settings.xml", Context.MODE_PRIVATE).edit()
				.putString("distype", "3").putString("impulseperm3", "10").commit();
		MainActivity a = run.start();
		run.startBoard("src/test/resources/boards/drum.txt");

		assertTrue("box connected", run.runUntil(() -> MainActivity.da.devices.iobox.IsConnected()
				&& MainActivity.da.ioOutData.ioConnOk, 90000));

		// J1: the first connection turns the IO box on in the settings; the versions go to the server.
		assertTrue("IO box on in the settings", run.runUntil(() -> MainActivity.da.mainSettings.gprof.bltioBox, 10000));
		ImageView icon = a.findViewById(R.id.ivioiostatus);
		assertTrue("IO box icon green", run.runUntil(() -> icon.getDrawable() != null
				&& shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ic_bluetooth_green_24dp, 10000));
		assertTrue("versions sent", run.runUntil(run.serverOut, "APP> VEHINFO 4711,3.636,15,cm9ib2xlY3RyaWM=,QkxUMS4zLjA=,SU9JTzA0MDA=,U1BSSzAwMjA=,", 10000));

		// The versions in the IO dialog (Tools -> BLT IO-Box).
		a.findViewById(R.id.btTools).performClick();
		AppRun.choose("BLT IO-Box");
		run.run(500);
		String io = AppRun.screenTexts(a).toString();
		assertTrue("connected in " + io, io.contains("BLT IO-Box State, CONNECTED / (lib=CONNECTED)"));
		assertTrue("bootloader and firmware in " + io, io.contains("Bootloader, IOIO0400 / BLT1.3.0"));
		assertTrue("box hardware and board in " + io, io.contains("Hardware, 4.0.0 / SPRK0020"));
		assertTrue("co-processor info in " + io, io.contains("BLT IO-Box Info, CIOIO|2024-03-18|4.0"));
		ShadowDialog.getLatestDialog().dismiss();

		// J2: the drum turns: 25 impulses discharging, 7 mixing on the discharge pin.
		run.boardSays("pulses 28 normal 25");
		run.boardSays("pulses 28 reverse 7");
		assertTrue("impulses counted", run.runUntil(() -> MainActivity.da.mDatTotal.drumDisch + MainActivity.da.mDatTotal.drumMix >= 32, 20000));
		// The drum figures: long press on the IO box icon opens the box dialog.
		a.findViewById(R.id.ivioiostatus).performLongClick();
		run.run(1500);
		List<String> box = AppRun.screenTexts(a);
		assertEquals("mixing impulses in " + box, "7", box.get(box.indexOf("Drum mixing") + 1));
		assertEquals("discharge impulses in " + box, "25", box.get(box.indexOf("Drum discharge") + 1));
		ShadowDialog.getLatestDialog().dismiss();
		// The discharge figure: 25 impulses at 10 per m³ = 2.5 m³ of the 8 m³ load are out.
		a.findViewById(R.id.bTaskInfo).performClick();
		run.run(1500);
		String info = AppRun.screenTexts(a).toString();
		assertTrue("quantity in the truck in " + info, info.contains("Im Fahrzeug: 5.50 m³"));
	}
}
