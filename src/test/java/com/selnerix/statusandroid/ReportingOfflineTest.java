/*
 * Starts the app against a port where nothing listens, runs it until the outgoing queue holds both
 * a state message and the public settings, then starts the scripted server on that same port. The
 * test passes only if both queued reports reach the server and the app's first five commands are
 * the connection handshake.
 */
package com.selnerix.statusandroid;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Background reporting without a connection (H1, H11): the truck starts where the server cannot be
 * reached; what the app reports meanwhile waits in the queue and reaches the server after the
 * handshake of the first connection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ReportingOfflineTest {
	final AppRun run = new AppRun();

	@After
	public void tearDown() {
		run.stop();
	}

	@Test
	public void reportsMadeOfflineArriveAfterTheHandshake() throws Exception {
		// Nothing listens on this port until the server starts on it below, so every connection
		// attempt before then fails.
		int port = AppRun.freePort();
		run.pointProfileAt("127.0.0.1", port);
		run.start();
		long end = System.currentTimeMillis() + 60000;
		// The queue's text is checked every 200 ms for up to 60 s.
		while (!(MainActivity.da.sMessages.out.toString().contains("SETSTATE") && MainActivity.da.sMessages.out.toString().contains("PUBSETTINGS"))
				&& System.currentTimeMillis() < end)
			run.run(200);
		String queued = MainActivity.da.sMessages.out.toString();
		assertTrue("H1/H11 reports queued offline: " + queued, queued.contains("SETSTATE") && queued.contains("PUBSETTINGS"));
		assertTrue("not connected", MainActivity.da.conState != Constant.ConnectionState.connected);

		run.startServer("src/test/resources/scenarios/reporting.txt", port);
		assertTrue("state message delivered", run.runUntil(run.serverOut, "APP> SETSTATE 4711,0,getgpxfix,", 60000));
		assertTrue("settings delivered", run.runUntil(run.serverOut, "APP> PUBSETTINGS 4711,", 20000));
		List<String> words = new ArrayList<>();
		synchronized (run.serverOut) {
			// Dropping the five-character "APP> " prefix leaves the command word, e.g. "APP> PING
			// 4711" gives "PING".
			for (String s : run.serverOut)
				if (s.startsWith("APP> "))
					words.add(s.substring(5).split(" ")[0]);
		}
		// subList throws if the server got fewer than five app lines.
		assertEquals("handshake first", "[LOGIN, HELLO, GETVERSION, GETSTATE, GETTASKS]", words.subList(0, 5).toString());
	}
}
