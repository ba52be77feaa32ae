package com.selnerix.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TableLayout;

import com.selnerix.statusandroid.AppRun;
import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.MyPreferencesActivity;
import com.selnerix.statusandroid.R;
import com.selnerix.statusandroid.Tools;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs E3, M1, M2: printing a delivery ticket and the test print on a paired Bluetooth printer
 * (type pb51, ESC V raster; the test print also as ESC * bands). The printer is Robolectric's Bluetooth socket: the test reads the
 * bytes the app writes to it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class PrintingTest {
	final AppRun run = new AppRun();
	final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@After
	public void tearDown() {
		run.stop();
	}

	/** What the printer has received so far. */
	byte[] printed() {
		synchronized (printed) {
			return printed.toByteArray();
		}
	}

	/** Pairs a printer named name and collects what the app writes to its RFCOMM socket. */
	void pairPrinter(String name) throws Exception {
		BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(printer).setName(name);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
		final InputStream sink = shadowOf(printer.createRfcommSocketToServiceRecord(BluetoothConnector.SPP_UUID)).getOutputStreamSink();
		Thread t = new Thread(() -> {
			byte[] b = new byte[4096];
			try {
				while (true) {
					int n = sink.available();
					if (n <= 0) {
						Thread.sleep(10);
						continue;
					}
					n = sink.read(b, 0, Math.min(n, b.length));
					synchronized (printed) {
						printed.write(b, 0, n);
					}
				}
			} catch (Exception ignored) {
			}
		}, "printer");
		t.setDaemon(true);
		t.start();
	}

	/** Runs the app until the printer has received n bytes and the app has ended the print. */
	void runUntilPrinted(int n) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while ((printed().length < n || MainActivity.da.isPrinting) && System.currentTimeMillis() < end)
			run.run(200);
		run.run(300);
	}

	/**
	 * The ESC V raster of a pb51 printer (384 dots): 8 empty rows, then per band of up to 24 rows
	 * ESC V height and the rows of 48 bytes, then 8 empty rows.
	 */
	static void assertEscV(String job, byte[] out, int rows) {
		int expected = 4 + 8 * 48 + ((rows + 23) / 24) * 4 + rows * 48 + 4 + 8 * 48;
		assertEquals(job + " bytes", expected, out.length);
		assertArrayEquals(job + " start", new byte[]{0x1B, 0x56, 0, 8}, java.util.Arrays.copyOfRange(out, 0, 4));
		assertArrayEquals(job + " first band", new byte[]{0x1B, 0x56, 0, (byte) Math.min(24, rows)}, java.util.Arrays.copyOfRange(out, 388, 392));
	}

	/** The ESC * bands of a print that starts with "\n", ESC 3 24: per band ESC * 33 n, 3n bytes and "\n". */
	static int escStarBands(byte[] out) {
		int bands = 0;
		for (int p = 4; p + 5 <= out.length && out[p] == 0x1B && out[p + 1] == 0x2A; bands++)
			p += 5 + 3 * ((out[p + 3] & 0xFF) | (out[p + 4] & 0xFF) << 8) + 1;
		return bands;
	}

	@Test
	public void printsTicketsAndTestPrint() throws Exception {
		run.startServer("src/test/resources/scenarios/deliverytickets.txt");
		run.pointProfileAt("127.0.0.1", run.port);
		// The global printer settings: a pb51 printer, 384 dots wide.
		RuntimeEnvironment.getApplication().getSharedPreferences("settings.xml", Context.MODE_PRIVATE).edit()
				.putString("printer", "PB51 Printer").putString("printertyp", "5")
				.putString("leftborder", "0").putString("printwidth", "384").commit();
		pairPrinter("PB51 Printer");
		MainActivity a = run.start();
		assertTrue("scenario played", run.runUntil(run.serverOut, "scenario: done", 60000));
		run.run(1000);
		assertEquals("printer setting", "PB51 Printer", MainActivity.da.mainSettings.gprof.printerName);
		AppRun.swipe(MainActivity.mViewPager, true);
		run.run(1500);
		View print = ((TableLayout) a.findViewById(R.id.tbDelTicket)).getChildAt(1).findViewById(R.id.bPrintDelTicket);

		// E3: with a printer and no stored picture, print renders the print template for the printer.
		print.performClick();
		ViewGroup root = a.findViewById(android.R.id.content);
		WebView render = (WebView) root.getChildAt(root.getChildCount() - 1);
		assertTrue("E3 rendered template", shadowOf(render).getLastLoadDataWithBaseURL().data.contains("Plant North, Gravel Road 3"));
		assertEquals("E3 printer width", 384, render.getLayoutParams().width);
		shadowOf(render).getWebViewClient().onPageFinished(render, "http://127.0.0.1/");
		long end = System.currentTimeMillis() + 20000;
		while (MainActivity.da.isRendering && System.currentTimeMillis() < end)
			run.run(200);
		assertFalse("E3 rendering finished", MainActivity.da.isRendering);

		// E3 + M1: a stored ticket picture (deltickets/<id>.png) goes to the printer as it is.
		Bitmap ticket = Bitmap.createBitmap(384, 30, Bitmap.Config.ARGB_8888);
		ticket.eraseColor(Color.WHITE);
		for (int x = 0; x < 16; x++)
			ticket.setPixel(x, 0, Color.BLACK);
		try (FileOutputStream fo = new FileOutputStream(Tools.getSimmaFile("DT4711_2.png", "deltickets"))) {
			ticket.compress(Bitmap.CompressFormat.PNG, 100, fo);
		}
		run.run(1100);
		print.performClick();
		runUntilPrinted(1);
		byte[] out = printed();
		assertEscV("M1", out, 30);
		assertArrayEquals("M1 first row: 16 black dots", new byte[]{(byte) 0xFF, (byte) 0xFF, 0}, java.util.Arrays.copyOfRange(out, 392, 395));
		assertEquals("M1 result shown", a.getString(R.string.printfinished), ShadowToast.getTextOfLatestToast());

		// E3: a long press on print previews; lifting the finger then prints nothing.
		int had = printed().length;
		run.run(1100);
		long t0 = android.os.SystemClock.uptimeMillis();
		print.dispatchTouchEvent(android.view.MotionEvent.obtain(t0, t0, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertTrue("E3 preview", run.runUntil(() -> MainActivity.da.isRendering, 5000));
		WebView preview = (WebView) root.getChildAt(root.getChildCount() - 1);
		shadowOf(preview).getWebViewClient().onPageFinished(preview, "http://127.0.0.1/");
		assertTrue("E3 preview rendered", run.runUntil(() -> !MainActivity.da.isRendering, 20000));
		print.dispatchTouchEvent(android.view.MotionEvent.obtain(t0, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, 5, 5, 0));
		assertFalse("E3 no print after the preview", run.runUntil(() -> printed().length > had || MainActivity.da.isPrinting || MainActivity.da.isRendering, 3000));

		// M2: Test print on the settings screen prints the logo with the printer type chosen there
		// (here the default type: ESC * 24-dot bands; "\n", ESC 3 24, per band ESC * 33 n and 3n bytes).
		Intent i = new Intent(a, MyPreferencesActivity.class).putExtra(MyPreferencesActivity.KEY_TYPE, MyPreferencesActivity.VALUE_TYPE_TRUCK);
		PreferenceActivity settings = Robolectric.buildActivity(MyPreferencesActivity.class, i).setup().get();
		((android.preference.ListPreference) settings.findPreference("printertyp:int")).setValue("0");
		Preference test = settings.findPreference("testprint");
		int before = out.length;
		test.getOnPreferenceClickListener().onPreferenceClick(test);
		runUntilPrinted(before + 1);
		byte[] all = printed();
		byte[] second = java.util.Arrays.copyOfRange(all, before, all.length);
		assertArrayEquals("M2 start", new byte[]{'\n', 0x1B, 0x33, 0x18, 0x1B, 0x2A, 0x21}, java.util.Arrays.copyOfRange(second, 0, 7));
		Bitmap logo = android.graphics.BitmapFactory.decodeResource(a.getResources(), R.drawable.simmalogo);
		int logoBands = (logo.getHeight() + 23) / 24; // the last band takes the rows left over
		assertEquals("M2 bands of the logo", logoBands, escStarBands(second));
		assertEquals("M2 result shown", a.getString(R.string.printfinished), ShadowToast.getTextOfLatestToast());

		// M1: two test prints in a row on a fast star printer (type 2, the same ESC * bands): the
		// stream stays open from the print before, and each print reports success.
		((android.preference.ListPreference) settings.findPreference("printertyp:int")).setValue("2");
		for (int n = 1; n <= 2; n++) {
			ShadowToast.reset();
			int from = printed().length;
			test.getOnPreferenceClickListener().onPreferenceClick(test);
			runUntilPrinted(from + 1);
			assertTrue("M1 fast print " + n + " result", run.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 20000));
			assertEquals("M1 fast print " + n + " result", a.getString(R.string.printfinished), ShadowToast.getTextOfLatestToast());
			all = printed();
			assertEquals("M1 fast print " + n + " bands", logoBands, escStarBands(java.util.Arrays.copyOfRange(all, from, all.length)));
		}

		// M1: a printer that is no longer paired: nothing is sent, the driver is told.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.<BluetoothDevice>emptySet());
		test.getOnPreferenceClickListener().onPreferenceClick(test);
		end = System.currentTimeMillis() + 20000;
		while (!a.getString(R.string.printernotfound).equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end)
			run.run(200);
		assertEquals("M1 printer not found", a.getString(R.string.printernotfound), ShadowToast.getTextOfLatestToast());
		assertEquals("M1 nothing sent", all.length, printed().length);
	}
}
