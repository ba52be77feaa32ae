package com.selnerix.statusandroid;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Jobs I14, I15 (jobs.md §3.I): server lines that switch the app's behaviour off and set its
 * settings, licences and modes (the other server commands: the job tests of their areas). One app
 * start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ServerCommandsTest {
	final AppRun run = new AppRun();

	@After
	public void tearDown() {
		run.stop();
	}

	static String b64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	static int count(AppRun run, String text) {
		int n = 0;
		synchronized (run.serverOut) {
			for (String s : run.serverOut) if (s.contains(text)) n++;
		}
		return n;
	}

	@Test
	public void serverCommandsTakeEffect() throws Exception {
		run.startServer("src/test/resources/scenarios/servercommands.txt");
		run.pointProfileAt("127.0.0.1", run.port);
		run.start();
		assertTrue("scenario played", run.runUntil(run.serverOut, "scenario: done", 60000));
		final MainData da = MainActivity.da;

		// I14: SCANOFF and REALTIMEOFF switch off the scans and the real-time data that the server
		// switched on (their reports: ReportingTest).
		run.serverSend("SCANCONF office,1,1000,0,0");
		assertTrue("I14 scan on", run.runUntil(() -> da.wirelessScanner.isEnabled(), 15000));
		run.serverSend("SCANOFF");
		assertTrue("I14 scan off", run.runUntil(() -> !da.wirelessScanner.isEnabled(), 5000));
		run.run(1500);
		int scans = count(run, "APP> SCANINFO 4711");
		run.run(3000);
		assertEquals("I14 no scan reports after SCANOFF", scans, count(run, "APP> SCANINFO 4711"));
		run.serverSend("SCANCONF office,1,0,0,0"); // interval 0: scans stay off
		run.serverSend("REALTIMECONF 1,1,100,1000,0");
		assertTrue("I14 real-time on", run.runUntil(() -> da.realTimeData.isEnalbed(), 10000));
		assertFalse("I14 no Wi-Fi scan with interval 0", InboundCallsTest.hasReceiverFor(
				org.robolectric.RuntimeEnvironment.getApplication(), android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		run.serverSend("REALTIMEOFF");
		assertTrue("I14 real-time off", run.runUntil(() -> !da.realTimeData.isEnalbed(), 5000));

		// I15 settings, licences, modes.
		run.serverSend("SETTINGS p,0," + b64("viapointnavi:boolean=true"));
		run.serverSend("SETTINGS g,1797000000000," + b64("autologoff_min:int=15"));
		run.serverSend("LICENCE 1,0");
		run.serverSend("SLOWDOWN 2.5");
		run.serverSend("DELTICKETMODE 1");
		assertTrue("I15 modes", run.runUntil(() -> da.mainSettings.prof.delTicketMode, 10000));
		assertTrue("I15 profile setting", da.mainSettings.prof.viaPointNaviEn);
		assertEquals("I15 global setting", 15, da.mainSettings.gprof.autologoff_min);
		assertEquals("I15 settings version", 1797000000000L, da.mainSettings.gprof.version);
		assertTrue("I15 water licence", da.hasWaterLicence);
		assertFalse("I15 barde licence", da.hasBardeLicence);
		assertEquals("I15 slow down", 2.5, da.slowDown, 0.0001);
	}
}
