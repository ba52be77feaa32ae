package com.selnerix.statusandroid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.view.MotionEvent;
import android.widget.TableLayout;
import android.widget.TextView;

import com.selnerix.dialog.DialogLogin;
import com.selnerix.dialog.DialogProfiles;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Base64;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs B1-B4, B9, B10: login, logout, automatic logoff, the profile list, the profile change asked by the server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class LoginProfilesTest {
	final AppRun run = new AppRun();

	@After
	public void tearDown() {
		run.stop();
	}

	static String b64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes());
	}

	boolean loginShown() {
		return MainActivity.da.dgLogin.isForceGround();
	}

	void runUntilLogin(boolean shown, String job) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (loginShown() != shown && System.currentTimeMillis() < end)
			run.run(200);
		assertEquals(job + ": login dialog shown", shown, loginShown());
	}

	@Test
	public void loginLogoutProfiles() throws Exception {
		run.startServer("src/test/resources/scenarios/loginprofiles.txt");
		run.pointProfileAt("127.0.0.1", run.port);
		// Profile 2 (stored suffix 1) is filled in, as a user saved it before.
		RuntimeEnvironment.getApplication().getSharedPreferences("settings.xml", Context.MODE_PRIVATE).edit()
				.putString("profilename1", "Second truck").putString("ip1", "127.0.0.1").putString("port1", String.valueOf(run.port))
				.putString("vehno1", "4712").putString("user1", "driver2").putString("password1", "secret2").commit();
		MainActivity a = run.start();
		assertTrue("scenario played", run.runUntil(run.serverOut, "scenario: done", 60000));

		// B1: the server says "logged out": the login dialog asks for the driver; login sends LOGON.
		runUntilLogin(true, "B1");
		DialogLogin dl = MainActivity.da.dgLogin;
		assertEquals("B1 vehicle of the profile", "4711", dl.edVehicle.getText().toString());
		dl.edDriverNo.setText("1001");
		dl.edDriverPw.setText("pw1");
		dl.dd.findViewById(R.id.bLoginLogin).performClick();
		assertTrue("B1 LOGON sent", run.runUntil(run.serverOut, "APP> LOGON 4711,1001," + b64("pw1"), 20000));
		// B1: a refused logon shows the server's text; the dialog stays for another try.
		run.serverSend("LOGONRESULT 0,,{{b64:Unknown driver}}");
		assertTrue("B1 refusal shown", run.runUntil(() -> "Unknown driver".equals(ShadowToast.getTextOfLatestToast()), 20000));
		assertTrue("B1 dialog stays", loginShown());
		dl.dd.findViewById(R.id.bLoginLogin).performClick();
		run.run(1000);
		run.serverSend("STATE 1,1,,1001");
		run.serverSend("LOGONRESULT 1,1001,");
		runUntilLogin(false, "B1");
		assertEquals("B1 driver", "1001", MainActivity.da.curDriverno);
		assertEquals("B1 driver kept in the profile", "1001", MainActivity.da.mainSettings.prof.driverNo);

		// B2: Logout on the messages page, confirmed: state 105 with the logout event, login dialog again.
		MainActivity.mViewPager.setCurrentItem(103);
		run.run(500);
		a.findViewById(R.id.btLogout).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue("B2 state 105 sent", run.runUntil(run.serverOut, "APP> SETSTATE 4711,105,logout", 20000));
		assertTrue("B2 login dialog", loginShown());
		DialogLogin dl2 = MainActivity.da.dgLogin;
		assertEquals("B1 driver number offered from the profile", "1001", dl2.edDriverNo.getText().toString());

		// B4: the login dialog's Settings -> Profile lists the profiles (the active one first);
		// the status icon tells a profile's data.
		dl2.dd.findViewById(R.id.bLoginSettings).performClick();
		AppRun.choose(a.getString(R.string.profile));
		TableLayout tl = ShadowDialog.getLatestDialog().findViewById(R.id.tlProfiles);
		assertEquals("B4 ten profiles", 10, tl.getChildCount());
		assertEquals("B4 row 1", "1. 4711 (127.0.0.1)", ((TextView) tl.getChildAt(0).findViewById(R.id.tv_Caption)).getText().toString());
		assertEquals("B4 row 2", "2. Second truck", ((TextView) tl.getChildAt(1).findViewById(R.id.tv_Caption)).getText().toString());
		tl.getChildAt(1).findViewById(R.id.ivEdited).performClick();
		assertTrue("B4 info of profile 2: " + ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("4712"));
		DialogProfiles.close();

		// B1: the login dialog's profile picker makes profile 2 active: its vehicle is shown, the
		// app connects with it, and the driver logs on there.
		dl2.dd.findViewById(R.id.sLoginProfile).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		AppRun.choose("Second truck");
		assertEquals("B1 vehicle of profile 2", "4712", dl2.edVehicle.getText().toString());
		assertTrue("B1 login with profile 2", run.runUntil(run.serverOut, "APP> LOGIN driver2,secret2,4712,127.0.0.1," + run.port + ",1,false", 20000));
		assertEquals("B1 active profile", 1, MainActivity.da.mainSettings.getActProfile());
		dl2.edDriverNo.setText("1002");
		dl2.dd.findViewById(R.id.bLoginLogin).performClick();
		assertTrue("B1 LOGON at profile 2", run.runUntil(run.serverOut, "APP> LOGON 4712,1002,", 20000));
		run.serverSend("LOGONRESULT 1,1002,");
		runUntilLogin(false, "B1 profile 2");

		// B9: the server asks for a profile change with settings: the dialog names the profile,
		// Switch imports the settings (profile 1 active again, new vehicle 4713) and reconnects.
		run.serverSend("PROFILE 1,{{b64:curProfile=0\\nvehno=4799}},{{b64:Vehicle 4799}}");
		long end = System.currentTimeMillis() + 20000;
		while (!MainActivity.da.dgProfileChange.isForceGround() && System.currentTimeMillis() < end)
			run.run(200);
		List<String> texts = AppRun.screenTexts(a);
		assertTrue("B9 profile name in " + texts, texts.contains("Vehicle 4799"));
		// A second change, not forced, while the dialog shows takes the place of the first.
		run.serverSend("PROFILE 0,{{b64:curProfile=0\\nvehno=4713}},{{b64:Vehicle 4713}}");
		assertTrue("B9 profile name in " + AppRun.screenTexts(a), run.runUntil(() -> AppRun.screenTexts(a).contains("Vehicle 4713"), 20000));
		ShadowDialog.getLatestDialog().findViewById(R.id.bSwitchProfile).performClick();
		assertFalse("B9 dialog closed", MainActivity.da.dgProfileChange.isForceGround());
		assertTrue("B9 login with the imported vehicle", run.runUntil(run.serverOut, "APP> LOGIN driver,secret,4713,127.0.0.1," + run.port + ",0,false", 20000));
		// B10: a new vehicle number asks the server for all settings (version 1) and drops the old vehicle's driver.
		assertTrue("B10 settings version 1", run.runUntil(run.serverOut, "APP> GETVERSION 4713,1,", 20000));
		assertEquals("B10 driver of the old vehicle dropped", "", MainActivity.da.curDriverno);

		// B2: at a server before 3.8, during work, Logout changes the driver: the login dialog
		// asks for the driver only.
		run.serverSend("VERSION 3.5");
		assertTrue("B2 server 3.5", run.runUntil(() -> MainActivity.da.serverVersion == 3.5, 20000));
		a.findViewById(R.id.btLogout).performClick();
		assertTrue("B2 driver change", loginShown() && MainActivity.da.dgLogin.onlyDriverChange);
		MainActivity.da.dgLogin.edDriverNo.setText("1003");
		MainActivity.da.dgLogin.dd.findViewById(R.id.bLoginLogin).performClick();
		assertTrue("B2 LOGON of the new driver", run.runUntil(run.serverOut, "APP> LOGON 4713,1003,", 20000));
		run.serverSend("LOGONRESULT 1,1003,");
		runUntilLogin(false, "B2 driver change");
		assertEquals("B2 new driver", "1003", MainActivity.da.curDriverno);

		// B3: with automatic logoff set, a minute without activity logs the driver off.
		assertFalse("B3 logged in", loginShown());
		MainActivity.da.mainSettings.gprof.autologoff_min = 1;
		MainActivity.da.lastActiveTime = Tools.MyDate.now().addMinutes(-2);
		runUntilLogin(true, "B3");
	}
}
