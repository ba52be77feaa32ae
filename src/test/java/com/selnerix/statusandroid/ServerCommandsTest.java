package com.selnerix.statusandroid;

import com.selnerix.ioio.ConstantIOIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Jobs I14-I18, I20, I21 (jobs.md §3.I): server lines that switch the app's behaviour, feed the box,
 * the probe and the tachograph, announce an update, ask for the log and change the profile. One app start.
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
		MainActivity a = run.start();
		assertTrue("scenario played", run.runUntil(run.serverOut, "scenario: done", 60000));
		final MainData da = MainActivity.da;

		// I20 ping reply: the OK to the app's PING gives the round-trip time.
		assertTrue("I20 ping answered", run.runUntil(() -> da.lastPingReceived.getTime() > 0, 30000));

		// I14 scanning config: SCANCONF makes the app report scans every interval, SCANOFF stops it.
		run.serverSend("SCANCONF office,1,1000,0,0");
		assertTrue("I14 scan reports", run.runUntil(() -> count(run, "APP> SCANINFO 4711") >= 2, 15000));
		run.serverSend("SCANOFF");
		assertTrue("I14 scan off", run.runUntil(() -> !da.wirelessScanner.isEnabled(), 5000));
		run.run(1500);
		int scans = count(run, "APP> SCANINFO 4711");
		run.run(3000);
		assertEquals("I14 no scan reports after SCANOFF", scans, count(run, "APP> SCANINFO 4711"));
		// real-time data config: on and off.
		run.serverSend("REALTIMECONF 1,1,100,1000,0");
		assertTrue("I14 real-time on", run.runUntil(run.serverOut, "APP> REALTIME 4711", 10000) && da.realTimeData.isEnalbed());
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

		// I17 tachograph remote download: the command reaches the IO side.
		run.serverSend("TACHO 2," + Base64.getEncoder().encodeToString(new byte[]{0x00, (byte) 0xA4}) + ","
				+ Base64.getEncoder().encodeToString(new byte[]{1, 0x31, 0x32}));
		assertTrue("I17 tacho state", run.runUntil(() -> da.sharedIOInfo.tachomsg.getIState() == ConstantIOIO.TachoInterfaceState.transfer, 10000));
		assertArrayEquals("I17 download info", new byte[]{1, 0x31, 0x32}, da.sharedIOInfo.tachodownloadInfos.get(da.sharedIOInfo.tachodownloadInfos.size() - 1));

		// I18 serial downstream: bytes for the box port ioser1; a command for the drum probe.
		run.serverSend("SERIAL ioser1," + Base64.getEncoder().encodeToString("AT\r".getBytes(StandardCharsets.UTF_8)));
		run.serverSend("PROBE 42,5000," + b64("GETSTATE"));
		assertTrue("I18 probe command", run.runUntil(() -> da.pdata.getLastSendCommand() != null && da.pdata.getLastSendCommand().id == 42, 10000));
		assertEquals("GETSTATE\r\n", da.pdata.getLastSendCommand().cmd);
		assertTrue("I18 probe reply goes back to the server", run.runUntil(run.serverOut, "APP> SERIALDATA 4711,ibb,0,42,", 15000));
		assertEquals("I18 box serial data", "AT\r", new String(da.newInData.ser1Data.getData(false), StandardCharsets.UTF_8));

		// I20 log request: GETLOG makes the app send its log.
		run.serverSend("GETLOG 1,0");
		assertTrue("I20 log sent", run.runUntil(run.serverOut, "APP> DEBUGLOG 4711", 15000) || AppRun.contains(run.serverOut, "APP> LOGFILE 4711"));

		// I16 app update: this build is the Play flavour (BuildConfig.FLAVOR "play"): UPDATE marks a store
		// update as pending (update icon in the status bar) and starts no APK download.
		run.serverSend("UPDATE " + b64("http://127.0.0.1:1/app.apk") + ",");
		assertTrue("I16 update icon", run.runUntil(() -> a.findViewById(R.id.ivUpdate).getVisibility() == android.view.View.VISIBLE, 10000));
		assertTrue("I16 no APK download", da.updateUrl == null && !com.selnerix.utils.Updater.running);

		// I21 profile change: PROFILE opens the dialog; Switch applies the settings it carries.
		run.serverSend("PROFILE 1," + b64("googlenavi=true") + "," + b64("Site B"));
		assertTrue("I21 dialog", run.runUntil(() -> da.dgProfileChange.isForceGround(), 10000));
		assertTrue("I21 profile name shown", AppRun.screenTexts(a).contains("Site B"));
		ShadowDialog.getLatestDialog().findViewById(R.id.bSwitchProfile).performClick();
		assertTrue("I21 settings applied", run.runUntil(() -> da.mainSettings.prof.googlenavi && !da.dgProfileChange.isForceGround(), 10000));
		assertEquals("I21 confirmation", "Settings loaded", ShadowToast.getTextOfLatestToast());
	}
}
