package com.selnerix.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.selnerix.dialog.ActivityQrScan;
import com.selnerix.statusandroid.AppRun;
import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.R;
import com.selnerix.utils.MultiProgressBar;
import com.selnerix.utils.QRCode;

import android.graphics.Bitmap;
import org.robolectric.Robolectric;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs F1-F5 and F7: the pump ticket page 104 with the server's concrete-ticket list, entering
 * quantities, all pumped, scanning a ticket, external concrete rows, opening the form. F6 (unlock a
 * signed list) has no way in: its button shows only for a locked list and isLocked() is always false.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class PumpTicketTest {
	final AppRun run = new AppRun();
	MainActivity a;
	View page;

	@After
	public void tearDown() {
		run.stop();
	}

	static String b64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	TableRow ticketRow(String caption) {
		TableLayout t = page.findViewById(R.id.tbConcTickets);
		for (int i = 0; i < t.getChildCount(); i++) {
			TableRow r = (TableRow) t.getChildAt(i);
			if (((TextView) r.findViewById(R.id.tv_Caption)).getText().toString().startsWith(caption))
				return r;
		}
		return null;
	}

	List<String> ticketCaptions() {
		List<String> l = new ArrayList<>();
		TableLayout t = page.findViewById(R.id.tbConcTickets);
		for (int i = 0; i < t.getChildCount(); i++)
			l.add(((TextView) t.getChildAt(i).findViewById(R.id.tv_Caption)).getText().toString());
		return l;
	}

	/** "pumped/loaded/remaining" as the progress bar shows them. */
	String progress() throws Exception {
		Field f = MultiProgressBar.class.getDeclaredField("_items");
		f.setAccessible(true);
		MultiProgressBar.MultiProgressBarItem[] items = (MultiProgressBar.MultiProgressBarItem[]) f.get(page.findViewById(R.id.mpbQty));
		return items[0].Value + "/" + items[1].Value + "/" + items[2].Value;
	}

	int count(String word) {
		int n = 0;
		synchronized (run.serverOut) {
			for (String s : run.serverOut)
				if (s.startsWith("APP> " + word + " ")) n++;
		}
		return n;
	}

	/** Waits until the app has sent more than n lines of the word; the last one. */
	String sentAfter(int n, String word, String job) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (count(word) <= n && System.currentTimeMillis() < end)
			run.run(200);
		assertTrue(job + ": " + word + " sent", count(word) > n);
		run.run(300);
		return lastSent(word);
	}

	static String row(String line) {
		return new String(Base64.getDecoder().decode(line.split(",")[5]), StandardCharsets.UTF_8);
	}

	@Test
	public void pumpTickets() throws Exception {
		run.startServer("src/test/resources/scenarios/pumptickets.txt");
		run.pointProfileAt("127.0.0.1", run.port);
		a = run.start();
		assertTrue("scenario played", run.runUntil(run.serverOut, "scenario: done", 60000));
		long end = System.currentTimeMillis() + 20000;
		while (MainActivity.da.frags.getById(104) == null && System.currentTimeMillis() < end)
			run.run(200);
		assertNotNull("F1 pump page added", MainActivity.da.frags.getById(104));

		// F1: the pump shortcut of the form row on page 101 opens page 104 with the form's list.
		AppRun.swipe(MainActivity.mViewPager, true);
		run.run(1500);
		assertEquals(101, MainActivity.mViewPager.getCurrentFragment());
		View shortcut = a.findViewById(R.id.tbDelTicket).findViewById(R.id.bOpenConcTickets);
		assertEquals("F1 pump shortcut shown", View.VISIBLE, shortcut.getVisibility());
		shortcut.performClick();
		run.run(1000);
		assertEquals("F1 page", 104, MainActivity.mViewPager.getCurrentFragment());
		page = a.findViewById(R.id.tbConcTickets).getRootView();
		assertEquals("F1 form name", "Pump ticket 4711/2", ((TextView) page.findViewById(R.id.tv_Desc)).getText().toString());
		assertEquals("F1 rows", "[Truck 12 C25/30, Truck 14 C25/30, External 5001]", ticketCaptions().toString());
		assertEquals("F1 delivery row grey", 0xFF444444, ((ColorDrawable) ticketRow("External").getBackground()).getColor());
		assertTrue("F1 delivery row pumped", ((Switch) ticketRow("External").findViewById(R.id.swPumped)).isChecked());
		assertEquals("F1 pumped/loaded/remaining of 20 m³", "4.0/14.0/2.0", progress());

		// F2: the switch sends the ticket's full quantity; a quantity out of 0..max is clamped and sent.
		int n = count("TICKETCHANGE");
		((Switch) ticketRow("Truck 14").findViewById(R.id.swPumped)).setChecked(true);
		String line = sentAfter(n, "TICKETCHANGE", "F2 switch on");
		assertTrue("F2 line " + line, line.startsWith("TICKETCHANGE 4711,DT4711_2,77,") && line.contains(",C,"));
		assertEquals("F2 row", "CT2;6.00", row(line));
		EditText qty2 = ticketRow("Truck 14").findViewById(R.id.etPumpQty);
		n = count("TICKETCHANGE");
		qty2.setText("-3");
		assertEquals("F2 clamped", "CT2;0.00", row(sentAfter(n, "TICKETCHANGE", "F2 clamped")));
		assertEquals("F2 shown", 0.0, Double.parseDouble(qty2.getText().toString().replace(',', '.')), 0.001);

		// F4: the scan button starts the scanner; a scanned code of a ticket not in the list adds it, full.
		page.findViewById(R.id.bScanConcTicket).performClick();
		Intent scan = shadowOf(a).getNextStartedActivity();
		assertEquals("F4 scanner", ActivityQrScan.class.getName(), scan.getComponent().getClassName());
		assertEquals("F4 request", 5570, scan.getIntExtra("requestcode", 0));
		n = count("TICKETCHANGE");
		// The scanner takes a picture with the camera app and decodes it.
		ActivityQrScan scanner = Robolectric.buildActivity(ActivityQrScan.class, scan).setup().get();
		org.robolectric.shadows.ShadowActivity.IntentForResult camera = shadowOf(scanner).getNextStartedActivityForResult();
		Bitmap code = QRCode.generateBitmap("BC-1003\u00a75\u00a7Truck 20 C25/30\u00a75.00 m³\u00a71003", 400);
		try (FileOutputStream fo = new FileOutputStream(new File(scanner.getCacheDir(), "qrscan.jpg"))) {
			code.compress(Bitmap.CompressFormat.PNG, 100, fo);
		}
		shadowOf(scanner).receiveResult(camera.intent, android.app.Activity.RESULT_OK, null);
		assertEquals("F4 scanned ticket", "BC-1003;5.00", row(sentAfter(n, "TICKETCHANGE", "F4 scanned ticket")));
		assertNotNull("F4 new row", ticketRow("Truck 20"));
		((AlertDialog) ShadowDialog.getLatestDialog()).dismiss();

		// F3: All pumped sets every unpumped ticket to its maximum and sends all concrete tickets.
		page.findViewById(R.id.btAllPumped).performClick();
		line = sentAfter(0, "ALLTICKETS", "F3 all tickets");
		assertTrue("F3 line " + line, line.startsWith("ALLTICKETS 4711,DT4711_2,77,"));
		String all = row(line);
		List<String> rows = java.util.Arrays.asList(all.split("\u00a7"));
		assertTrue("F3 rows " + rows, rows.size() == 3 && rows.contains("BC-1001;8.00") && rows.contains("CT2;6.00") && rows.contains("BC-1003;5.00"));
		assertEquals("F3 switches on", true, ((Switch) ticketRow("Truck 12").findViewById(R.id.swPumped)).isChecked());

		// F5: Add external: a new delivery row is sent (kind P) and listed.
		page.findViewById(R.id.bAddExternal).performClick();
		AlertDialog ext = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) ext.findViewById(R.id.etDtno)).setText("5002");
		((EditText) ext.findViewById(R.id.etPumpQty)).setText("3.5");
		((EditText) ext.findViewById(R.id.etVehicle)).setText("LKW 11");
		((EditText) ext.findViewById(R.id.etProducer)).setText("P7");
		n = count("TICKETCHANGE");
		ext.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		line = sentAfter(n, "TICKETCHANGE", "F5 new row");
		String p = row(line);
		assertTrue("F5 row " + line + " " + p, line.contains(",P,") && p.startsWith("PUMPDET-4711_2-5002-P7;") && p.endsWith(";LKW 11;;3.5"));
		assertNotNull("F5 row listed " + ticketCaptions(), ticketRow(a.getString(R.string.externalconcrete)));

		// F5: a tap on the server's delivery row opens it; Delete sends it with quantity -1.
		ticketRow("External 5001").findViewById(R.id.tv_Caption).performClick();
		AlertDialog old = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("F5 row loaded", "5001", ((EditText) old.findViewById(R.id.etDtno)).getText().toString());
		n = count("TICKETCHANGE");
		old.findViewById(R.id.bRemoveExternal).performClick();
		p = row(sentAfter(n, "TICKETCHANGE", "F5 delete"));
		assertTrue("F5 deleted " + p, p.startsWith("PUMPDET-4711_2-5001-P7;") && p.endsWith(";-1"));
		assertNull("F5 row removed", ticketRow("External 5001"));

		// F7: the form header opens the form's delivery ticket for signing.
		page.findViewById(R.id.lyTicketDesc).performClick();
		Dialog dt = ShadowDialog.getLatestDialog();
		assertEquals("F7 ticket", "Pump ticket 4711/2", ((TextView) dt.findViewById(R.id.tvDelTicketTitle)).getText().toString());
		assertEquals("F7 editable", View.VISIBLE, dt.findViewById(R.id.bDelTicketSend).getVisibility());

		// A language chosen in the menu rebuilds the pages on the page shown.
		MainActivity.da.mainSettings.prof.language = com.selnerix.statusandroid.Constant.Language.en;
		MainActivity.da.mainSettings.saveSettings();
		assertEquals("same page after the language", 104, MainActivity.mViewPager.getCurrentFragment());
	}

	String lastSent(String word) {
		String r = null;
		synchronized (run.serverOut) {
			for (String s : run.serverOut)
				if (s.startsWith("APP> " + word + " ")) r = s.substring(5);
		}
		return r;
	}
}
