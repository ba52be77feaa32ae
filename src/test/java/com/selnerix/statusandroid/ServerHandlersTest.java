package com.selnerix.statusandroid;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selnerix.dialog.DialogDumpBin;
import com.selnerix.fragments.Status;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs I1-I10, I12, I13, I19 (jobs.md §3.I): the stand-in server sends a line, the app shows or does the
 * result. One app start; the steps run in order on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ServerHandlersTest {
	final AppRun run = new AppRun();
	MainActivity a;

	@After
	public void tearDown() {
		run.stop();
	}

	static String b64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	/** A TASK line (fields as in the protocol at the top of ServerCom.java). */
	static String task(int orderno, int taskno, int type, int index, String target, String street, String city, String dumpIds) {
		String[] f = new String[53];
		java.util.Arrays.fill(f, "");
		f[0] = "" + orderno; f[1] = "" + taskno; f[2] = "" + type; f[3] = type == 1 ? "1" : "2"; f[4] = "1"; f[5] = "2";
		f[6] = "" + index; f[7] = "0"; f[8] = "0"; f[9] = "0"; f[11] = "{{date+5}}"; f[12] = "20"; f[13] = "10"; f[14] = "30";
		f[15] = b64(target); f[17] = b64(city); f[18] = b64(street); f[19] = "47.5"; f[20] = "9.74"; f[21] = "150"; f[22] = "200";
		f[28] = b64("C25/30"); f[29] = b64("Concrete C25/30"); f[30] = b64("8.00 m³"); f[31] = "8"; f[32] = "0"; f[37] = "12";
		f[41] = b64("Load"); f[42] = b64("Load end");
		if (dumpIds != null) {
			f[47] = "" + dumpIds.split(";").length;
			f[48] = b64(dumpIds);
		}
		return "TASK " + String.join(",", f);
	}

	boolean shows(String text) {
		return AppRun.screenTexts(a).toString().contains(text);
	}

	void send(String line) throws Exception {
		run.serverSend(line);
	}

	@Test
	public void serverLinesReachTheScreen() throws Exception {
		run.startServer("src/test/resources/scenarios/serverhandlers.txt");
		run.pointProfileAt("127.0.0.1", run.port);
		a = run.start();
		assertTrue("scenario played", run.runUntil(run.serverOut, "scenario: done", 60000));
		final MainData da = MainActivity.da;

		// I1 handshake replies: VERSION sets the server version the UI variants depend on.
		assertTrue("I1 server version", run.runUntil(() -> da.serverVersion == 3.9, 10000));

		// I2 vehicle state: long state 3 (loaded) shows as the status text, sub-state LoadReady renames drive end.
		send("STATE 4,3,LoadReady,1001");
		assertTrue("I2 status text 'Loaded'", run.runUntil(() -> shows("Loaded"), 10000));
		assertEquals(Constant.CurState.vsDriveEnd, da.curStateEnum);
		assertEquals("I2 drive-end button", "Load ready", ((Button) a.findViewById(R.id.btDriveEnd)).getText().toString());

		// I3 task list: TASKS n + n TASK lines replace the list; a lone TASK replaces the task with its id.
		send("TASKS 2");
		send(task(900, 1, 1, 1, "Gravel Plant", "Quarry Lane 5", "Stonebridge", "A1;B2"));
		send(task(900, 2, 2, 2, "Harbour Site", "Dock Road 3", "Portville", null));
		assertTrue("I3 task rows shown", run.runUntil(() -> shows("Quarry Lane 5, Stonebridge") && shows("Dock Road 3, Portville"), 15000));
		send(task(900, 2, 2, 2, "Harbour Site", "Dock Road 9", "Portville", null));
		assertTrue("I3 task replaced", run.runUntil(() -> shows("Dock Road 9, Portville"), 10000));
		assertEquals("I3 still two tasks", 2, da.tasks.size());

		// I9 task info: the detail dialog of the first task asks GETINFO; TASKINFO fills its rows.
		Status.StatusFragment.openDetail(0);
		assertTrue("I9 GETINFO sent", run.runUntil(run.serverOut, "APP> GETINFO 4711,900_1,0", 15000));
		send("TASKINFO 900_1,0," + b64("Gate code 4711") + ",{{now}},0,,," + b64("Contact\tMr. Smith"));
		assertTrue("I9 detail shows the server rows", run.runUntil(() -> shows("Mr. Smith") && shows("Gate code 4711"), 10000));
		assertEquals("Gate code 4711", da.tasks.get(0).extrainfo);
		ShadowDialog.getLatestDialog().dismiss();
		// Kind 1: the truck info of the current task waits for the W/C data, then opens.
		((android.widget.TableLayout) a.findViewById(R.id.tbMainTasks)).getChildAt(0).findViewById(R.id.llTaskFirstCol).performClick();
		assertTrue("I9 GETINFO kind 1", run.runUntil(run.serverOut, "APP> GETINFO 4711,900_1,1", 15000));
		send("TASKINFO 900_1,1,,{{now}},0," + b64("W/C 0.45") + "," + b64("{\"txttbl\":[{\"txt\":\"F3\",\"water\":0,\"target\":45}]}") + ",");
		assertTrue("I9 truck info opens", run.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tvWcTable) != null
				&& ShadowDialog.getLatestDialog().isShowing(), 10000));
		assertTrue("I9 W/C data", da.tasks.get(0).hasWcJson());
		ShadowDialog.getLatestDialog().dismiss();

		// I6 text message: popup, message list and notification 100; OK sends the read receipt and clears it.
		send("MSG 7," + b64("Please call dispatch") + ",");
		assertTrue("I6 popup", run.runUntil(() -> shows("Please call dispatch"), 10000));
		assertEquals("I6 message list", "Please call dispatch", da.messages.get(0).getText());
		assertTrue("I6 notification", shadowOf(da.mNotificationManager).getNotification(100) != null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue("I6 read receipt", run.runUntil(run.serverOut, "APP> MSGREAD 4711,7", 15000));
		assertTrue("I6 notification cleared", shadowOf(da.mNotificationManager).getNotification(100) == null);

		// I7 lists for the messages page.
		send("PREDEFLIST " + b64("On my way") + "," + b64("Stuck in traffic"));
		send("SPECIALLIST 3;" + b64("Waiting") + ";1");
		send("PHONEBOOK " + b64("Dispatch") + ";+10000000001");
		assertTrue("I7 lists", run.runUntil(() -> da.phBook.getSortedPhoneList().length == 1, 10000));
		assertEquals("[On my way, Stuck in traffic]", da.predefMessages.toString());
		assertEquals("I7 special status", "Waiting", da.PreDefSpecialStatusList.get(0).Text);
		assertEquals("I7 special status button shown", View.VISIBLE, a.findViewById(R.id.btPredefSpecialStatus).getVisibility());

		// I4 forms: a delivery ticket appears on page 101; its id alone deletes it.
		send("FORM DT900_2," + b64("Delivery ticket 900/2\nC25/30, 8 m³") + "," + b64("<html><body>print</body></html>") + ","
				+ b64("<html><body>view __logo__</body></html>") + "," + b64("qty=8") + "," + b64("0") + ",900,2,,,0,1,0,0,0,0,h1");
		send("FORMRES " + b64("logo") + "," + b64("<b>Logo</b>"));
		assertTrue("I4 form listed", run.runUntil(() -> da.fm.getForm("DT900_2") != null && shows("Delivery ticket 900/2"), 10000));
		assertTrue("I4 resource used", run.runUntil(() -> da.fm.getViewHTML("DT900_2").contains("<b>Logo</b>"), 5000));

		// I5 pump-ticket list: CONCTICKETS turns a form into a pump list; page 104 appears. The raw
		// caption also checks I1's encoding switch (UTF-8 after the HELLO answer); from server 3.3 on
		// a ticket is keyed by its barcode.
		send("FORM PU900," + b64("Pump list 900") + ",,,,,900,2,,,0,0,0,0,0,0,h2");
		send("CONCTICKETS PU900,T1;DT1;Beton für Brücke;C25/30;8;0;" + b64("BC1") + ",PU900,1,55");
		assertTrue("I5 page 104", run.runUntil(() -> da.frags.getById(104) != null, 15000));
		assertEquals("I5/I1 caption", "Beton für Brücke", ((com.selnerix.fragments.PumpTicket.ConcTicket) da.fm.getForm("PU900").concs.get("BC1")).Caption);

		send("FORM DT900_2");
		assertTrue("I4 form deleted", run.runUntil(() -> da.fm.getForm("DT900_2") == null && !shows("Delivery ticket 900/2"), 10000));

		// I13 dump-bin check: the server's codes colour the rows; an error row disables "Load".
		DialogDumpBin.openDialog(da.tasks.get(0));
		final AlertDialog dump = (AlertDialog) ShadowDialog.getLatestDialog();
		send("DUMPBIN 900_1,0,0;2");
		assertTrue("I13 error disables Load", run.runUntil(() -> !dump.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled(), 10000));
		send("DUMPBIN 900_1,0,0;0");
		assertTrue("I13 ok enables Load", run.runUntil(() -> dump.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled(), 10000));
		// The driver changes an id: the app asks again, and the same answer as before must end the check.
		final TextView dumpMsg = dump.findViewById(R.id.dumpbin_message);
		((TextView) dump.findViewById(R.id.etDumpbinId)).setText("A7");
		assertTrue("I13 new check asked", run.runUntil(run.serverOut, "APP> DUMPBINIDS 4711,900_1," + b64("A7"), 15000));
		assertEquals("Check is running…", dumpMsg.getText().toString());
		send("DUMPBIN 900_1,0,0;0");
		assertTrue("I13 repeated answer ends the check", run.runUntil(() -> dumpMsg.getText().length() == 0, 10000));
		dump.dismiss();

		// I12 visu control: "error" shows the error text on the home page, an empty value hides it.
		send("VISU VI1,error,," + b64("Mixer blocked"));
		assertTrue("I12 error text", run.runUntil(() -> shows("Mixer blocked"), 10000));
		send("VISU VI1,error,,");
		assertTrue("I12 error text gone", run.runUntil(() -> !shows("Mixer blocked"), 10000));
		// On the open visualisation of the form the server sets element contents.
		send("FORM VI900," + b64("Batch 900") + ",," + b64("<html><body><div id=\"qty\">0</div></body></html>") + ",,,900,1,,,0,0,0,0,0,0,h3");
		assertTrue("I12 visu form", run.runUntil(() -> da.fm.getForm("VI900") != null, 10000));
		new com.selnerix.dialog.DialogVisu(da.fm).openVisuDialog(a.findViewById(R.id.btWork), "VI900", "", false);
		final android.webkit.WebView web = ShadowDialog.getLatestDialog().findViewById(R.id.wbView);
		send("VISU VI900,div," + b64("qty") + "," + b64("75 m3"));
		assertTrue("I12 element set", run.runUntil(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).contains("innerHTML = '75 m3'"), 10000));
		ShadowDialog.getLatestDialog().dismiss();

		// I10 route: a ROUTE that answers no map request starts the navigation with its points as via points.
		send("ROUTE 9.74,47.5,9.83,47.56,0.001,9.74,47.5,9.80,47.53,9.83,47.56");
		assertTrue("I10 via points", run.runUntil(() -> da.routePositions.size() == 3, 10000));
		assertEquals(47.53, da.routePositions.get(1).getLatY(), 0.001);

		// I19 return quantity: the status bar shows it.
		send("RETURNQTY 1.5");
		assertTrue("I19 return quantity shown", run.runUntil(() -> shows("1.50m³"), 10000));

		// I8 logon result: state 0 brings up the login; a refusal shows the server's text; success closes it.
		send("STATE 0,0,,");
		assertTrue("I8 login dialog", run.runUntil(() -> da.dgLogin.isForceGround(), 10000));
		send("LOGONRESULT 0,," + b64("Unknown driver"));
		assertTrue("I8 refusal shown", run.runUntil(() -> "Unknown driver".equals(ShadowToast.getTextOfLatestToast()), 10000));
		send("LOGONRESULT 1,1002,");
		send("STATE 1,1,,1002");
		assertTrue("I8 login closed", run.runUntil(() -> !da.dgLogin.isForceGround() && "1002".equals(da.curDriverno), 10000));
	}
}
