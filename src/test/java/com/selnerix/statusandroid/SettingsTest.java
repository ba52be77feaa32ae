package com.selnerix.statusandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;

import com.selnerix.dialog.ActivityQrScan;
import com.selnerix.dialog.DialogProfiles;
import com.selnerix.utils.QRCode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs B5-B8: the settings screens, the settings password, settings by QR code and from the default file. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class SettingsTest {
	final AppRun run = new AppRun();
	MainActivity a;

	@After
	public void tearDown() {
		run.stop();
	}

	/** The activity of the given class the app started last, built and shown. */
	<T extends Activity> T startedActivity(Class<T> cls) {
		Intent found = null;
		Intent i;
		while ((i = shadowOf(a).getNextStartedActivity()) != null)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
				found = i;
		assertNotNull(cls.getSimpleName() + " started", found);
		return Robolectric.buildActivity(cls, found).setup().get();
	}

	static EditText editTextIn(View v) {
		if (v instanceof EditText)
			return (EditText) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditText e = editTextIn(((ViewGroup) v).getChildAt(i));
				if (e != null)
					return e;
			}
		return null;
	}

	/** Answers the settings password dialog on top. */
	static void enterPassword(String pw) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		editTextIn(d.getWindow().getDecorView()).setText(pw);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	void openSettingsMenu(String entry) {
		a.findViewById(R.id.btSettings).performClick();
		AppRun.choose(entry);
	}

	static void click(Activity screen, String key) {
		Preference p = ((MyPreferencesActivity) screen).findPreference(key);
		p.getOnPreferenceClickListener().onPreferenceClick(p);
	}

	/** How many lines the server has seen containing text. */
	long count(String text) {
		synchronized (run.serverOut) {
			return run.serverOut.stream().filter(l -> l.contains(text)).count();
		}
	}

	@Test
	public void settingsScreensPasswordQrAndDefaultFile() throws Exception {
		run.startServer("src/test/resources/scenarios/settings.txt");
		// B8: a new device without settings; a default settings file lies in the app's folder.
		File simma = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Simma");
		simma.mkdirs();
		Files.write(new File(simma, "settings_default.txt").toPath(), ("# yard defaults\nip=127.0.0.1\nport=" + run.port
				+ "\nvehno=4711\nuser=driver\npassword=secret\nissecure=false\nprintwidth=400\n").getBytes(StandardCharsets.UTF_8));
		a = run.start();

		// B8: the file is read at the start (once) and the app connects with it; the driver logs on.
		assertTrue("B8 connects with the file's profile", run.runUntil(run.serverOut, "APP> LOGIN driver,secret,4711,127.0.0.1," + run.port + ",0,false", 60000));
		assertEquals("B8 print width from the file", 400, MainActivity.da.mainSettings.gprof.getPrinterWidth());
		assertFalse("B8 file done", new File(simma, "settings_default.txt").exists());
		assertTrue("scenario played", run.runUntil(run.serverOut, "scenario: done", 60000));
		MainActivity.da.dgLogin.edDriverNo.setText("1001");
		MainActivity.da.dgLogin.dd.findViewById(R.id.bLoginLogin).performClick();
		assertTrue("B8 logon", run.runUntil(run.serverOut, "APP> LOGON 4711,1001,", 20000));
		run.serverSend("LOGONRESULT 1,1001,");
		assertTrue("B8 logged on", run.runUntil(() -> !MainActivity.da.dgLogin.isForceGround(), 20000));
		MainActivity.mViewPager.setCurrentItem(103);
		run.run(500);

		// B6: Global settings open without a password while none is set; leaving unchanged asks nothing.
		// The printer list holds the paired printer; a device whose name is not known yet is left out.
		BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(printer).setName("Printer 1");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(printer, ShadowBluetoothDevice.newInstance("00:11:22:33:44:66"))));
		openSettingsMenu(a.getString(R.string.global));
		MyPreferencesActivity truck = startedActivity(MyPreferencesActivity.class);
		assertTrue("B6 printer list", Arrays.toString(((ListPreference) truck.findPreference("printer:string")).getEntries()).endsWith(", Printer 1]"));
		truck.onBackPressed();
		assertTrue("B6 unchanged screen closes at once", truck.isFinishing());
		// B6: a password is set on the global screen and saved with a new settings version.
		long before = System.currentTimeMillis();
		openSettingsMenu(a.getString(R.string.global));
		truck = startedActivity(MyPreferencesActivity.class);
		((EditTextPreference) truck.findPreference("settingspassword:string:p")).setText("1234");
		click(truck, "saveandexit");
		assertTrue("B6 saved and closed", truck.isFinishing());
		assertEquals("B6 password stored", "1234", MainActivity.da.mainSettings.gprof.settingsPassword);
		assertTrue("B6 new settings version", MainActivity.da.mainSettings.gprof.version >= before);
		String sent = "APP> PUBSETTINGS 4711," + MainActivity.da.mainSettings.gprof.version + ",0,";
		assertTrue("B6 settings sent", run.runUntil(run.serverOut, sent, 20000));
		String line = run.serverOut.stream().filter(l -> l.startsWith(sent)).findFirst().get();
		// The server prints the line's head only: enough for the globals, where the settings password stands.
		String head = line.substring(sent.length()).replaceAll("\\.\\.\\..*", "");
		String pub = new String(Base64.getDecoder().decode(head.substring(0, head.length() / 4 * 4)), StandardCharsets.UTF_8);
		assertTrue("B6 settings sent without the password: " + pub, pub.contains("&fullscreen=") && !pub.contains("password"));
		// B6: now a wrong password is refused, the right one opens the screen.
		openSettingsMenu(a.getString(R.string.global));
		enterPassword("0000");
		assertEquals("B6 wrong password", a.getString(R.string.set_wrongpassword), ShadowToast.getTextOfLatestToast());
		Intent next = shadowOf(a).peekNextStartedActivity();
		assertTrue("B6 nothing opened", next == null || next.getComponent() == null || !next.getComponent().getClassName().equals(MyPreferencesActivity.class.getName()));
		openSettingsMenu(a.getString(R.string.global));
		enterPassword("1234");
		startedActivity(MyPreferencesActivity.class).finish();

		// B5: Profile -> edit profile 3 behind the password, back, Save; after a restart it is
		// stored; a long press makes it active and the app connects with it.
		openSettingsMenu(a.getString(R.string.profile));
		TableLayout tl = ShadowDialog.getLatestDialog().findViewById(R.id.tlProfiles);
		tl.getChildAt(2).findViewById(R.id.bPrintDelTicket).performClick();
		enterPassword("1234");
		MyPreferencesActivity prof = startedActivity(MyPreferencesActivity.class);
		assertEquals("B5 empty profile", "", ((EditTextPreference) prof.findPreference("vehno:string")).getText());
		String[][] edits = {{"ip:string", "127.0.0.1"}, {"port:int:n", String.valueOf(run.port)}, {"vehno:string", "4799"},
				{"user:string", "user3"}, {"password:string:p", "pw3"}};
		for (String[] e : edits)
			((EditTextPreference) prof.findPreference(e[0])).setText(e[1]);
		prof.onBackPressed();
		AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue("B5 save question", question.isShowing());
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue("B5 saved and closed", prof.isFinishing());
		assertEquals("B5 active profile unchanged", "4711", MainActivity.da.mainSettings.prof.vehno);
		SettingsManager.Settings restarted = new SettingsManager.Settings(MainActivity.da.prefsNew, 10);
		restarted.loadSettings();
		assertEquals("B5 stored", "4799 (127.0.0.1)", restarted.getProfList()[2]);
		assertEquals("B5 stored password", "1234", restarted.gprof.settingsPassword);
		openSettingsMenu(a.getString(R.string.profile));
		tl = ShadowDialog.getLatestDialog().findViewById(R.id.tlProfiles);
		// (held by a finger: the long press asks for the password once, and no click follows)
		View button = tl.getChildAt(2).findViewById(R.id.bPrintDelTicket);
		int shown = ShadowDialog.getShownDialogs().size();
		long t = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		button.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("B5 one password prompt", shown + 1, ShadowDialog.getShownDialogs().size());
		enterPassword("1234");
		assertTrue("B5 connects with profile 3", run.runUntil(run.serverOut, "APP> LOGIN user3,pw3,4799,127.0.0.1," + run.port + ",2,false", 20000));
		DialogProfiles.close();

		// B7: Settings -> scan QR: the camera picture holds settings (profile 1 active again, its
		// name, the auto logoff); they are imported, sent, and the app connects with profile 1. The
		// water type it also holds stays as it is: the app has no water licence.
		openSettingsMenu(a.getString(R.string.scanqr));
		ActivityQrScan scan = startedActivity(ActivityQrScan.class);
		Intent camera = shadowOf(scan).getNextStartedActivityForResult().intent;
		assertEquals("B7 camera", MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Bitmap qr = QRCode.generateBitmap("curProfile=0\nprofilename=QR truck\nautologoff_min=30\nwatertype=2\n", 400);
		String login = "APP> LOGIN driver,secret,4711,127.0.0.1," + run.port + ",0,false", pubs4711 = "APP> PUBSETTINGS 4711,";
		long logins = count(login), pubs = count(pubs4711);
		shadowOf(scan).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", qr));
		assertTrue("B7 connects with profile 1", run.runUntil(() -> count(login) > logins, 20000));
		assertEquals("B7 profile name from the QR code", "QR truck", MainActivity.da.mainSettings.prof.name);
		assertEquals("B7 auto logoff from the QR code", 30, MainActivity.da.mainSettings.gprof.autologoff_min);
		assertEquals("B7 no water type without the licence", Constant.WatercounterType.nothing, MainActivity.da.mainSettings.gprof.wat.type);
		assertEquals("B7 toast", a.getString(R.string.set_qrloaded), ShadowToast.getTextOfLatestToast());
		assertTrue("B7 settings sent", run.runUntil(() -> count(pubs4711) > pubs, 20000));
		// B7: a code without settings (a web address) changes nothing and says so.
		long version = MainActivity.da.mainSettings.gprof.version;
		openSettingsMenu(a.getString(R.string.scanqr));
		scan = startedActivity(ActivityQrScan.class);
		Intent camera2 = shadowOf(scan).getNextStartedActivityForResult().intent;
		shadowOf(scan).receiveResult(camera2, Activity.RESULT_OK, new Intent().putExtra("data", QRCode.generateBitmap("https://example.com/?id=5", 400)));
		assertTrue("B7 no settings", run.runUntil(() -> a.getString(R.string.set_qrnosettings).equals(ShadowToast.getTextOfLatestToast()), 20000));
		assertEquals("B7 version kept", version, MainActivity.da.mainSettings.gprof.version);
	}
}
