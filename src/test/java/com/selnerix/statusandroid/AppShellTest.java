package com.selnerix.statusandroid;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.widget.TextView;

import com.selnerix.utils.DummyService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app shell (jobs A1, A3-A10, A12, A13): start, keep-alive, timers, alerts, keys, pages, language, logs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class AppShellTest {
	final AppRun run = new AppRun();

	@After
	public void tearDown() {
		run.stop();
	}

	/** Lets the next 1 s tick be a 300th one, which runs the system checks (A5). */
	void systemCheck(MainActivity a) throws Exception {
		a.tiTicks = 299;
		assertTrue("300th tick", run.runUntil(() -> a.tiTicks >= 300, 5000));
	}

	static AlertDialog latestAlert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String title(AlertDialog d) {
		return String.valueOf(shadowOf(d).getTitle());
	}

	@Test
	public void shellJobs() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		run.startServer("src/test/resources/scenarios/appshell.txt");
		run.pointProfileAt("127.0.0.1", run.port);
		MainActivity a = run.start();
		MainData da = MainActivity.da;

		// A1 start-up: logged in at the server, home page 102, server thread running, IOIO helper after ~10 s.
		assertTrue("A1 handshake", run.runUntil(run.serverOut, "APP> GETTASKS", 60000));
		assertEquals("A1 home page", 102, MainActivity.mViewPager.getCurrentFragment());
		assertTrue("A1 server thread", da.comthread.isAlive());
		assertTrue("A1 IOIO helper started", run.runUntil(() -> da.helper_ != null, 20000));

		// A3 keep-alive: the foreground service with its ongoing notification, the battery-optimisation
		// request on resume, the wake lock, released by the energy saver while the screen is off.
		Intent si = shadowOf(app).getNextStartedService();
		assertEquals("A3 service started", DummyService.class.getName(), si.getComponent().getClassName());
		DummyService service = Robolectric.buildService(DummyService.class, si).create().startCommand(0, 1).get();
		Notification n = shadowOf(service).getLastForegroundNotification();
		assertEquals("A3 notification id", 101, shadowOf(service).getLastForegroundNotificationId());
		assertEquals("A3 channel", "StatusAndroid1", n.getChannelId());
		assertTrue("A3 ongoing", (n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals("A3 text", "Running in background", String.valueOf(shadowOf(n).getContentText()));
		boolean batteryAsked = false;
		Intent started;
		while ((started = shadowOf(app).getNextStartedActivity()) != null)
			batteryAsked |= android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(started.getAction());
		assertTrue("A3 battery optimisation exemption asked", batteryAsked);
		PowerManager.WakeLock wl = ShadowPowerManager.getLatestWakeLock();
		assertTrue("A3 wake lock held", wl.isHeld());
		PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
		shadowOf(pm).setIsInteractive(false);
		assertTrue("A3 energy saver releases the wake lock with the screen off", run.runUntil(() -> !wl.isHeld(), 15000));
		assertTrue("A3 energy saver active", da.es.isActive());
		shadowOf(pm).setIsInteractive(true);
		assertTrue("A3 wake lock again with the screen on", run.runUntil(wl::isHeld, 15000));

		// A4 periodic engines: the 1 s tick shows the time in the status bar and pings the server.
		TextView clock = a.findViewById(R.id.teSystemTime);
		String shown = clock.getText().toString();
		run.run(2500);
		assertFalse("A4 clock ticks", shown.equals(clock.getText().toString()));
		assertTrue("A4 ping", run.runUntil(run.serverOut, "APP> PING 4711,", 10000));

		// A5 system-health alerts: GPS off, back on; battery low and discharging, then charging.
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		systemCheck(a);
		AlertDialog gps = latestAlert();
		assertEquals("A5 GPS alert", "GPS is switched off", title(gps));
		assertTrue("A5 GPS alert shown", gps.isShowing());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		systemCheck(a);
		assertFalse("A5 GPS alert closes with GPS on", gps.isShowing());
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
				.putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 100));
		systemCheck(a);
		AlertDialog akku = latestAlert();
		assertEquals("A5 battery alert", "The device is not charging!", title(akku));
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
				.putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 100));
		systemCheck(a);
		assertFalse("A5 battery alert closes when charging", akku.isShowing());

		// A9 status-bar taps: GPS, connection and IO-box icons answer with a toast.
		a.findViewById(R.id.ivGPS).performClick();
		run.run(300);
		assertTrue("A9 GPS toast: " + ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("GPS: "));
		a.findViewById(R.id.ivConnState).performClick();
		run.run(300);
		assertTrue("A9 connection toast: " + ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Remain"));
		a.findViewById(R.id.ivioiostatus).performClick();
		run.run(300);
		assertEquals("A9 IO-box toast", "No BLT IO-Box paired", ShadowToast.getTextOfLatestToast());

		// A10 hidden debug mode: 10 taps on the clock.
		boolean debug = da.debugMode;
		for (int i = 0; i < 10; i++) clock.performClick();
		run.run(300);
		assertEquals("A10 debug mode toggled", !debug, da.debugMode);
		for (int i = 0; i < 10; i++) clock.performClick();
		assertEquals("A10 debug mode back", debug, da.debugMode);

		// A12 page navigation: a swipe to the forms page asks for forms; the title shows vehicle and driver.
		MainActivity.mViewPager.setFixed(MainActivity.mViewPager.getCurrentItem() - 1);
		run.run(500);
		assertEquals("A12 on forms page", 101, MainActivity.mViewPager.getCurrentFragment());
		assertTrue("A12 forms requested", run.runUntil(run.serverOut, "APP> GETFORMS 4711", 10000));
		assertEquals("A12 title", "Vehicle:4711 Driver:1001",
				MainActivity.mSectionsPagerAdapter.getPageTitle(MainActivity.mViewPager.getCurrentItem()).toString());

		// A12 delivery-ticket mode set by the server holds the pager on the forms page and blocks
		// swiping and (A6) the back key; the title then shows no driver.
		MainActivity.mViewPager.setFixed(MainActivity.mViewPager.getCurrentItem() + 1);
		run.run(300);
		assertEquals("A12 swiped home", 102, MainActivity.mViewPager.getCurrentFragment());
		run.serverSend("DELTICKETMODE 1");
		assertTrue("A12 held on forms page", run.runUntil(() -> MainActivity.mViewPager.isDelticketLocked()
				&& MainActivity.mViewPager.getCurrentFragment() == 101, 10000));
		assertFalse("A12 no swiping", MainActivity.mViewPager.canScrollHorizontally(1));
		a.onBackPressed();
		run.run(300);
		assertEquals("A6 back key blocked", 101, MainActivity.mViewPager.getCurrentFragment());
		assertEquals("A12 locked title", "Vehicle:4711",
				MainActivity.mSectionsPagerAdapter.getPageTitle(MainActivity.mViewPager.getCurrentItem()).toString());
		run.serverSend("DELTICKETMODE 0");
		assertTrue("A12 released", run.runUntil(() -> !MainActivity.mViewPager.isDelticketLocked(), 10000));

		// A6 kiosk: the app can be the home screen. Back key: from another page back to home; on
		// home it asks to quit (not in kiosk mode).
		assertTrue("A6 home screen", Tools.isMyLauncherDefault());
		a.onBackPressed();
		run.run(300);
		assertEquals("A6 back to home", 102, MainActivity.mViewPager.getCurrentFragment());
		a.onBackPressed();
		run.run(300);
		AlertDialog quit = latestAlert();
		assertEquals("A6 quit question", "Really quit the app?", String.valueOf(shadowOf(quit).getMessage()));
		quit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		run.run(300);
		assertFalse("A6 stays open", a.isFinishing());
		da.mainSettings.gprof.kioskmode = true;
		a.onBackPressed();
		run.run(300);
		assertTrue("A6 no question in kiosk mode", latestAlert() == quit);
		// A6 kiosk: the window losing the focus to the recents screen brings the app to the front.
		ActivityManager.RunningAppProcessInfo recents = new ActivityManager.RunningAppProcessInfo();
		recents.importanceReasonComponent = new ComponentName("com.android.systemui", "com.android.systemui.recent.RecentsActivity");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(recents));
		shadowOf(app).clearNextStartedActivities();
		a.onWindowFocusChanged(false);
		assertTrue("A6 recents closed", run.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null
				&& (shadowOf(app).peekNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0, 5000));
		da.mainSettings.gprof.kioskmode = false;

		// A13 program state: saved when paused, deleted when resumed.
		File state = Tools.getSimmaFile("progstate.dat");
		run.controller.pause();
		assertTrue("A13 state saved on pause", state.isFile());
		run.controller.resume();
		run.run(300);
		assertFalse("A13 state deleted on resume", state.exists());

		// A8 crash capture: an uncaught exception becomes one line of the status log.
		Thread t = new Thread(() -> {
			throw new IllegalStateException("shell-test-crash");
		});
		t.start();
		t.join();
		String log = new String(Files.readAllBytes(Tools.getSimmaFile("SimmaLogFile.csv").toPath()), StandardCharsets.UTF_8);
		assertTrue("A8 crash report in the log", log.contains("java.lang.IllegalStateException: shell-test-crash##Stack trace:"));
		assertTrue("A8 the first entry after the caption line", log.contains(";Init Finished;"));

		// A7 language: Messages page -> Settings -> Language -> Deutsch; the page title turns German.
		MainActivity.mViewPager.setCurrentItem(103);
		run.run(500);
		a.findViewById(R.id.btSettings).performClick();
		run.run(300);
		AppRun.choose("Language (Device)");
		AppRun.choose("Sprache");
		run.run(500);
		assertEquals("A7 saved", Constant.Language.de, da.mainSettings.prof.language);
		assertEquals("A7 German title", "Fahrzeug:4711 Fahrer:1001",
				MainActivity.mSectionsPagerAdapter.getPageTitle(MainActivity.mViewPager.getCurrentItem()).toString());

		// A5 airplane mode: the connection is lost with airplane mode on; the alert leads to its settings.
		android.provider.Settings.Global.putInt(app.getContentResolver(), android.provider.Settings.Global.AIRPLANE_MODE_ON, 1);
		run.server.destroy();
		assertTrue("A5 airplane mode noted", run.runUntil(() -> da.airPlaneModeActive && da.conState != Constant.ConnectionState.connected, 30000));
		systemCheck(a);
		AlertDialog air = null;
		for (android.app.Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing() && "Airplane mode is on".equals(title((AlertDialog) d))) air = (AlertDialog) d;
		assertNotNull("A5 airplane alert", air);
		air.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run.run(300);
		assertEquals("A5 airplane settings", android.provider.Settings.ACTION_AIRPLANE_MODE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
	}
}
