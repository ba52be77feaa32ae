package com.selnerix.statusandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The messages page (103) and the communication with dispatch (jobs G1-G8), one app start against
 * scenarios/messages.txt: the driver reads the incoming message, writes messages (free, predefined,
 * return quantity), sends special statuses and a photo and calls from the phone book.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class MessagesTest {
	final AppRun run = new AppRun();

	@After
	public void tearDown() {
		run.stop();
	}

	static AlertDialog topDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Clicks a button of the dialog on top, as the driver taps it. */
	void tap(int button) throws Exception {
		topDialog().getButton(button).performClick();
		run.run(200);
	}

	/** The text field of the dialog on top, with the text the driver typed. */
	static EditText typeInto(String text) {
		EditText e = findEdit(topDialog().getWindow().getDecorView());
		if (text != null)
			e.setText(text);
		return e;
	}

	static EditText findEdit(View v) {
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

	View button(Activity a, int id) {
		View v = a.findViewById(id);
		assertNotNull("button " + a.getResources().getResourceEntryName(id), v);
		assertTrue(a.getResources().getResourceEntryName(id) + " visible", v.isShown());
		return v;
	}

	/** Runs the app until the screen shows a text containing text (at most 10 s). */
	boolean listShows(Activity a, String text) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			for (String t : AppRun.screenTexts(a))
				if (t.contains(text))
					return true;
			if (System.currentTimeMillis() > end)
				return false;
			run.run(200);
		}
	}

	@Test
	public void driverReadsWritesAndCallsDispatch() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		run.startServer("src/test/resources/scenarios/messages.txt");
		run.pointProfileAt("127.0.0.1", run.port);
		MainActivity a = run.start();
		assertTrue("scenario played", run.runUntil(run.serverOut, "scenario: done", 60000));
		// G3, G4, G7: once connected the app asks for the lists of the page; the server answers.
		assertTrue("lists requested", serverGot("GETPREDEF", "4711"));
		run.serverSend("PREDEFLIST {{b64:On my way}},{{b64:Waiting at the site}}");
		run.serverSend("SPECIALLIST 7;{{b64:Breakdown}};0,8;{{b64:Fuel added}};1");
		run.serverSend("PHONEBOOK {{b64:Plant North}};+10000000002,{{b64:Dispatch}};+10000000001");
		assertTrue(run.runUntil(run.serverOut, "SRV< PHONEBOOK", 20000));

		// G8: the incoming message pops up; OK sends the read receipt with the message id.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end && !(topDialog() != null && topDialog().isShowing()
				&& String.valueOf(shadowOf(topDialog()).getMessage()).contains("Please call dispatch")))
			run.run(200);
		String popup = String.valueOf(shadowOf(topDialog()).getMessage());
		assertTrue("G8 popup: " + popup, popup.startsWith("Incoming message:") && popup.endsWith("Please call dispatch"));
		assertNotNull("G8 notification", shadowOf(MainActivity.da.mNotificationManager).getNotification(100));
		tap(DialogInterface.BUTTON_POSITIVE);
		assertNull("G8 notification cancelled", shadowOf(MainActivity.da.mNotificationManager).getNotification(100));
		assertTrue("G8 read receipt", serverGot("MSGREAD", "4711,42"));

		// G1: page 103 lists the message as incoming (">").
		MainActivity.mViewPager.setCurrentItem(103);
		run.run(500);
		assertEquals(103, MainActivity.mViewPager.getCurrentFragment());
		assertTrue("G1 history " + AppRun.screenTexts(a), listShows(a, "> ") && listShows(a, "Please call dispatch"));
		// G1: a message of an earlier day shows the date beside the time.
		MainData.MessageItem old = new MainData.MessageItem("Old", false, true, "");
		java.lang.reflect.Field date = MainData.MessageItem.class.getDeclaredField("date");
		date.setAccessible(true);
		((java.util.Date) date.get(old)).setTime(new java.util.GregorianCalendar(2020, 2, 5, 8, 30).getTimeInMillis());
		assertEquals("G1 earlier day", "> 08:30 05.03 Old", old.toString());

		// G2: New message -> typed text -> Send: MAIL with the text in Base64; the list shows it as outgoing.
		button(a, R.id.btNewMessage).performClick();
		run.run(200);
		typeInto("Arrived at the site");
		tap(DialogInterface.BUTTON_POSITIVE);
		assertTrue("G2 mail", serverGot("MAIL", "," + Tools.encodeB64("Arrived at the site") + ","));
		assertTrue("G2 history " + AppRun.screenTexts(a), listShows(a, "Arrived at the site"));
		List<String> texts = AppRun.screenTexts(a);
		assertTrue("G1 newest first " + texts, texts.indexOf(find(texts, "Arrived at the site")) < texts.indexOf(find(texts, "Please call dispatch")));

		// G3: Predef -> the server's list -> the chosen text prefilled -> Send.
		button(a, R.id.btPredef).performClick();
		run.run(200);
		AppRun.choose("Waiting at the site");
		assertEquals("G3 prefilled", "Waiting at the site", typeInto(null).getText().toString());
		tap(DialogInterface.BUTTON_POSITIVE);
		assertTrue("G3 mail", serverGot("MAIL", "," + Tools.encodeB64("Waiting at the site") + ","));

		// G4: special status without a value goes out at once, one with a value after the value dialog.
		button(a, R.id.btPredefSpecialStatus).performClick();
		run.run(200);
		AppRun.choose("Breakdown");
		assertTrue("G4 without value", serverGot("SETSPECIAL", ",7,," + Tools.encodeB64("Breakdown")));
		button(a, R.id.btPredefSpecialStatus).performClick();
		run.run(200);
		AppRun.choose("Fuel added");
		typeInto("2,5");
		tap(DialogInterface.BUTTON_POSITIVE);
		assertTrue("G4 with value", serverGot("SETSPECIAL", ",8,2.500," + Tools.encodeB64("Fuel added")));

		// G6: the server's return quantity shows in the status bar; tapping it opens the message
		// dialog with the quantity; the driver sends it.
		View rq = a.findViewById(R.id.tvReturnQty);
		assertTrue("G6 return qty label shown", rq != null && rq.isShown());
		assertTrue("G6 label text", AppRun.screenTexts(a).contains("1.50m³"));
		rq.performClick();
		run.run(200);
		assertEquals("G6 prefilled", "Return quantity: 1.50 m³", typeInto(null).getText().toString());
		tap(DialogInterface.BUTTON_POSITIVE);
		assertTrue("G6 mail", serverGot("MAIL", "," + Tools.encodeB64("Return quantity: 1.50 m³") + ","));

		// G5: Add image -> camera (request 5566), which writes its picture to the app's file and
		// returns no thumbnail -> the picture, reduced, goes out as PHOTO (no ticket).
		button(a, R.id.btAddImage).performClick();
		ShadowActivity.IntentForResult cam = shadowOf(a).getNextStartedActivityForResult();
		assertNotNull("G5 camera started", cam);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.getAction());
		AppRun.cameraWrites(cam.intent, 2048, 1536);
		shadowOf(a).receiveResult(cam.intent, Activity.RESULT_OK, new Intent());
		assertTrue("G5 photo", serverGot("PHOTO", "4711,"));
		Bitmap photo = AppRun.photoSent(run.serverOut);
		assertEquals("G5 picture reduced", 1024, photo.getWidth());
		assertEquals("G5 picture reduced", 768, photo.getHeight());
		assertTrue("G5 history " + AppRun.screenTexts(a), listShows(a, "(Picture)"));

		// G7: Phone -> the server's contacts, sorted by name -> the dialer with the number.
		button(a, R.id.btPhone).performClick();
		run.run(200);
		AppRun.choose("Dispatch / +10000000001");
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertNotNull("G7 dialer", dial);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+10000000001", String.valueOf(dial.getData()));

		// G8: the same message sent twice pops up once; Reply marks it read and opens the message
		// dialog on page 103.
		MainActivity.mViewPager.setCurrentItem(102);
		run.serverSend("MSG 43,{{b64:Load 2 m³ more}},");
		run.serverSend("MSG 43,{{b64:Load 2 m³ more}},");
		assertTrue(run.runUntil(run.serverOut, "SRV< MSG 43", 20000));
		run.run(1500);
		int popups = 0;
		for (android.app.Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getMessage()).endsWith("Load 2 m³ more"))
				popups++;
		assertEquals("G8 one popup per message", 1, popups);
		tap(DialogInterface.BUTTON_NEUTRAL);
		assertTrue("G8 reply marks read", serverGot("MSGREAD", "4711,43"));
		assertEquals("G8 reply on page 103", 103, MainActivity.mViewPager.getCurrentFragment());
		assertEquals("G8 reply dialog", "New message", String.valueOf(shadowOf(topDialog()).getTitle()));
	}

	/** Runs the app until the server got a line "cmd ..." containing part. */
	boolean serverGot(String cmd, String part) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			synchronized (run.serverOut) {
				for (String l : run.serverOut)
					if (l.startsWith("APP> " + cmd + " ") && l.contains(part))
						return true;
			}
			if (System.currentTimeMillis() > end)
				return false;
			run.run(200);
		}
	}

	static String find(List<String> texts, String part) {
		for (String t : texts)
			if (t.contains(part))
				return t;
		return null;
	}
}
