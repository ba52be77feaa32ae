package com.selnerix.statusandroid;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Jobs I1, I3-I5 (jobs.md §3.I): what the server's lines do beyond the steps of the other job tests
 * (the encoding, a lone TASK, a form deleted by id, tickets keyed by barcode). One app start; the
 * steps run in order on it.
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

		// I3 task list: TASKS n + n TASK lines replace the list; a lone TASK replaces the task with its id.
		send("TASKS 2");
		send(task(900, 1, 1, 1, "Gravel Plant", "Quarry Lane 5", "Stonebridge", "A1;B2"));
		send(task(900, 2, 2, 2, "Harbour Site", "Dock Road 3", "Portville", null));
		assertTrue("I3 task rows shown", run.runUntil(() -> shows("Quarry Lane 5, Stonebridge") && shows("Dock Road 3, Portville"), 15000));
		send(task(900, 2, 2, 2, "Harbour Site", "Dock Road 9", "Portville", null));
		assertTrue("I3 task replaced", run.runUntil(() -> shows("Dock Road 9, Portville"), 10000));
		assertEquals("I3 still two tasks", 2, da.tasks.size());

		// I4 forms: a delivery ticket appears on page 101; its id alone deletes it.
		send("FORM DT900_2," + b64("Delivery ticket 900/2\nC25/30, 8 m³") + "," + b64("<html><body>print</body></html>") + ","
				+ b64("<html><body>view</body></html>") + "," + b64("qty=8") + "," + b64("0") + ",900,2,,,0,1,0,0,0,0,h1");
		assertTrue("I4 form listed", run.runUntil(() -> da.fm.getForm("DT900_2") != null && shows("Delivery ticket 900/2"), 10000));

		// I5 pump-ticket list: CONCTICKETS turns a form into a pump list; page 104 appears. The raw
		// caption also checks I1's encoding switch (UTF-8 after the HELLO answer); from server 3.3 on
		// a ticket is keyed by its barcode.
		send("FORM PU900," + b64("Pump list 900") + ",,,,,900,2,,,0,0,0,0,0,0,h2");
		send("CONCTICKETS PU900,T1;DT1;Beton für Brücke;C25/30;8;0;" + b64("BC1") + ",PU900,1,55");
		assertTrue("I5 page 104", run.runUntil(() -> da.frags.getById(104) != null, 15000));
		assertEquals("I5/I1 caption", "Beton für Brücke", ((com.selnerix.fragments.PumpTicket.ConcTicket) da.fm.getForm("PU900").concs.get("BC1")).Caption);

		send("FORM DT900_2");
		assertTrue("I4 form deleted", run.runUntil(() -> da.fm.getForm("DT900_2") == null && !shows("Delivery ticket 900/2"), 10000));
	}
}
