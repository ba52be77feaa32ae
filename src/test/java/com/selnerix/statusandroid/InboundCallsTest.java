package com.selnerix.statusandroid;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import com.selnerix.dialog.DialogWebView;
import com.selnerix.utils.DummyService;
import com.selnerix.utils.SumupActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Calls into the app from Android and other apps (O2-O4; O1, the camera and the scanner results:
 * MessagesTest, SettingsTest) and the SumUp payment round trip (A11): broadcasts, the deep link,
 * the notification, the file provider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class InboundCallsTest {
	final AppRun run = new AppRun();
	HttpServer http;

	@After
	public void tearDown() {
		if (http != null) http.stop(0);
		run.stop();
	}

	static boolean hasReceiverFor(Application app, String action) {
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
			if (w.getIntentFilter().hasAction(action)) return true;
		return false;
	}

	@Test
	public void inboundCalls() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		run.startServer("src/test/resources/scenarios/appshell.txt");
		run.pointProfileAt("127.0.0.1", run.port);
		MainActivity a = run.start();
		assertTrue(run.runUntil(run.serverOut, "SRV< STATE", 60000));
		MainData da = MainActivity.da;

		// O4 the APK install path is served by the app's file provider.
		Uri apk = androidx.core.content.FileProvider.getUriForFile(a, "com.selnerix.statusandroid.fileprovider",
				new File(com.selnerix.utils.Updater.getApkFilename()));
		assertTrue("O4 apk uri " + apk, apk.toString().endsWith("/download/app.apk"));

		// O3 the foreground notification opens the app; the deep link opens the SumUp handler.
		DummyService service = Robolectric.buildService(DummyService.class).create().startCommand(0, 1).get();
		Notification n = shadowOf(service).getLastForegroundNotification();
		assertEquals("O3 notification tap", MainActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		ResolveInfo ri = app.getPackageManager().resolveActivity(
				new Intent(Intent.ACTION_VIEW, Uri.parse("simma://statusandroid/http://host/x")).addCategory(Intent.CATEGORY_BROWSABLE), 0);
		assertEquals("O3 deep link", SumupActivity.class.getName(), ri.activityInfo.name);

		// A11 SumUp round trip: a SumUp link in a web form opens the SumUp app with a fresh payment
		// id; the payment app calls the deep link; the app GETs the URL, logs it and returns to the
		// main activity. A URL that cannot be reached shows the failure.
		DialogWebView.getDialog().openWebView("about:blank", "");
		WebView wv = ShadowDialog.getLatestDialog().findViewById(R.id.wbUniversalWebview);
		assertTrue("A11 link taken", shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv,
				"sumupmerchant://pay/1.0?amount=12.50&currency=EUR&foreign-tx-id=%devicePaymentId%"));
		Intent pay = shadowOf(app).getNextStartedActivity();
		assertTrue("A11 SumUp app " + pay, pay.getDataString().matches("sumupmerchant://pay/1\\.0\\?amount=12\\.50&currency=EUR&foreign-tx-id=\\d+"));
		List<String> requests = new CopyOnWriteArrayList<>();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
			byte[] b = "ok".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/declined") ? 500 : 200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		http.start();
		String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/paid?tx=7";
		SumupActivity sumup = Robolectric.buildActivity(SumupActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("simma://statusandroid/" + url))).create().get();
		assertEquals("A11 back to the app", MainActivity.class.getName(), shadowOf(sumup).getNextStartedActivity().getComponent().getClassName());
		assertTrue("A11 finished", sumup.isFinishing());
		assertTrue("A11 GET", run.runUntil(() -> requests.contains("GET /paid?tx=7"), 10000));
		File log = Tools.getSimmaFile("SimmaLogFile.csv");
		assertTrue("A11 logged", run.runUntil(() -> read(log).contains("handle sumup url successfull: " + url), 10000));
		int closed = AppRun.freePort();
		Robolectric.buildActivity(SumupActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("simma://statusandroid/http://127.0.0.1:" + closed + "/paid"))).create();
		java.util.function.BooleanSupplier failureShown = () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && "Payment could not be transmitted.".equals(String.valueOf(shadowOf(d).getMessage()));
		};
		assertTrue("A11 failure shown", run.runUntil(failureShown, 10000));
		// A server that answers with an error status has not taken the payment either.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		Robolectric.buildActivity(SumupActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("simma://statusandroid/http://127.0.0.1:" + http.getAddress().getPort() + "/declined"))).create();
		assertTrue("A11 error status shown as failure", run.runUntil(failureShown, 10000));

		// O2 broadcasts: Bluetooth back on reconnects the paired drum probe; all receivers go with the app.
		assertTrue("O2 Sygic receiver", hasReceiverFor(app, "com.sygic.intent.action.app_started"));
		BluetoothDevice probe = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(probe).setName("DrumProbe");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(probe));
		da.mainSettings.gprof.probe.bltname = "DrumProbe";
		assertFalse("O2 no probe yet", da.probeInter.isProbeAvailable());
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		run.run(300);
		assertTrue("O2 probe found again", da.probeInter.isProbeAvailable());
		run.controller.pause().stop().destroy();
		assertFalse("O2 Bluetooth receiver removed", hasReceiverFor(app, BluetoothAdapter.ACTION_STATE_CHANGED));
		assertFalse("O2 Sygic receiver removed", hasReceiverFor(app, "com.sygic.intent.action.app_started"));
		assertTrue("A3 the service leaves the foreground with the app", shadowOf(service).isForegroundStopped());
		run.controller = null;
	}

	static String read(File f) {
		try {
			return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
	}
}
