package com.selnerix.statusandroid;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.selnerix.dialog.DialogWebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs K1, K2, K4-K6, K8, K9 (K3: BoardTest): the diagnostics dialogs of the Tools and Settings menus and of the status bar. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class DiagnosticsTest {
	final AppRun run = new AppRun();
	MainActivity a;

	@After
	public void tearDown() {
		run.stop();
	}

	/** Runs the app until the screen (with the dialog on top) shows a text containing text. */
	String waitScreen(String text, String job) throws Exception {
		return waitScreen(text, job, 20000);
	}

	String waitScreen(String text, String job, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		do {
			for (String t : AppRun.screenTexts(a))
				if (t.contains(text))
					return t;
			run.run(200);
		} while (System.currentTimeMillis() < end);
		throw new AssertionError(job + ": no \"" + text + "\" in " + AppRun.screenTexts(a));
	}

	/** The server check of the open connection dialog. */
	static CheckBox serverCheck() {
		LinearLayout checks = ShadowDialog.getLatestDialog().findViewById(R.id.llCheckboxes);
		for (int i = 0; i < checks.getChildCount(); i++) {
			CheckBox c = (CheckBox) checks.getChildAt(i);
			if (c.getText().toString().startsWith("Server Connection")) return c;
		}
		throw new AssertionError("no server check");
	}

	/** The value shown beside a caption on the screen, or null. */
	String row(String caption) {
		List<String> texts = AppRun.screenTexts(a);
		int i = texts.indexOf(caption);
		return i < 0 || i + 1 >= texts.size() ? null : texts.get(i + 1);
	}

	void tools(String entry) {
		a.findViewById(R.id.btTools).performClick();
		AppRun.choose(entry);
	}

	@Test
	public void diagnosticsDialogs() throws Exception {
		// No server listens at the profile's port: the app stays without connection.
		run.pointProfileAt("127.0.0.1", AppRun.freePort());
		a = run.start();
		run.startBoard("examples/board.txt");
		run.run(3000);
		MainActivity.mViewPager.setCurrentItem(103);
		run.run(500);

		// K6: a long press on the connection icon while not connected shows the checks and the
		// last socket error of the connection attempts.
		assertFalse("K6 not connected", MainActivity.da.conState == Constant.ConnectionState.connected);
		a.findViewById(R.id.ivConnState).performLongClick();
		// (the error of the next attempt: the app retries about every 30 s)
		waitScreen("Connection refused", "K6", 60000);
		waitScreen("Settings", "K6");
		// K6: the server check, measured in the background, is red while nothing listens at the
		// profile's port and turns green with the time once something does, on a later refresh.
		int port = MainActivity.da.mainSettings.prof.port;
		CheckBox server = serverCheck();
		assertEquals("K6 server check red", "Server Connection (127.0.0.1/" + port + ")", server.getText().toString());
		assertFalse("K6 server check red", server.isChecked());
		try (ServerSocket listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
			assertTrue("K6 server check green " + server.getText(), run.runUntil(() -> server.isChecked()
					&& server.getText().toString().matches("Server Connection \\(\\d+ ms\\)"), 20000));
		}
		ShadowDialog.getLatestDialog().dismiss();

		// K1: Tools -> System Status: versions, the settings version and the queue of unsent
		// messages, where the settings of the first start wait: there is no connection.
		tools("System Status");
		assertTrue("K1 message queue " + AppRun.screenTexts(a), run.runUntil(() -> String.valueOf(row("Message Que"))
				.matches("\\d+ / .*\\(.*PUBSETTINGS.*\\)"), 20000));
		ShadowDialog.getLatestDialog().dismiss();

		// K2: Tools -> BLT IO-Box: the box state; the tacho check asks for a test packet.
		tools("BLT IO-Box");
		ShadowDialog.getLatestDialog().findViewById(R.id.bCheckTachoDL).performClick();
		assertTrue("K2 tacho test packet asked", MainActivity.da.sharedIOInfo.sendTachoTestPacket);
		ShadowDialog.getLatestDialog().dismiss();

		// K4: Tools -> FMS Status: the vehicle values, e.g. the fuel level of the board's CAN data.
		tools("FMS Status");
		assertTrue("K4 fuel level " + AppRun.screenTexts(a), run.runUntil(() -> "80%".equals(row("Fuel Level")), 90000));
		ShadowDialog.getLatestDialog().dismiss();

		// K8: ten taps on the clock turn on the debug mode; Settings -> Debug shows the debug log;
		// its test button lowers the mixer drum state by 10.
		for (int i = 0; i < 10; i++)
			a.findViewById(R.id.teSystemTime).performClick();
		assertTrue("K8 debug mode", MainActivity.da.debugMode);
		a.findViewById(R.id.btSettings).performClick();
		AppRun.choose("Debug");
		ShadowDialog.getLatestDialog().findViewById(R.id.bDebugTest).performClick();
		ShadowDialog.getLatestDialog().dismiss();

		// K5: Tools -> mixer state shows the drum state (246 after the test button of K8).
		tools(a.getString(R.string.mixerstate));
		waitScreen("Trommelstatus", "K5");
		assertEquals("K5 drum state after the K8 test", "246", row("Trommelstatus"));
		ShadowDialog.getLatestDialog().dismiss();

		// K9: Tools -> Help opens the help page for this version and language; Privacy Policy
		// opens the browser.
		tools(a.getString(R.string.help));
		WebView wv = ShadowDialog.getLatestDialog().findViewById(R.id.wbUniversalWebview);
		String url = shadowOf(wv).getLastLoadedUrl();
		assertTrue("K9 help page " + url, url.contains("version=" + MainActivity.da.clientVerName + "&language="));
		DialogWebView.getDialog().close();
		tools("Privacy Policy");
		Intent view = null, next;
		while ((next = shadowOf(a.getApplication()).getNextStartedActivity()) != null)
			if (Intent.ACTION_VIEW.equals(next.getAction()))
				view = next;
		assertTrue("K9 privacy page in the browser: " + view, view != null && view.getData().toString().endsWith("PrivacyPolicy.html"));
	}
}
