package com.selnerix.statusandroid;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.selnerix.dialog.DialogPermissions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A2 permission onboarding of a new installation: runtime request, background location, overlay, then the start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class AppShellPermissionsTest {
	final AppRun run = new AppRun();

	@After
	public void tearDown() {
		run.stop();
	}

	@Test
	public void permissionOnboarding() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		run.pointProfileAt("127.0.0.1", AppRun.freePort());
		run.controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = run.controller.get();

		// The non-cancelable dialog lists what is missing, without Ignore on a new installation,
		// and the plain runtime permissions are requested (background location and overlay not yet).
		assertTrue("A2 dialog shown", run.runUntil(() -> MainActivity.da.dialogPermissions != null
				&& MainActivity.da.dialogPermissions.isForceGround(), 10000));
		DialogPermissions dp = MainActivity.da.dialogPermissions;
		String missing = ((TextView) dp.dd.findViewById(R.id.lMissingPermissions)).getText().toString();
		assertTrue("A2 list: " + missing, missing.contains("Allow location / Standortzugriff erlauben")
				&& missing.contains("Allow camera") && missing.contains("Allow over other Apps"));
		assertEquals("A2 no Ignore", View.GONE, dp.dd.findViewById(R.id.bIgnore).getVisibility());
		List<String> asked = Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions);
		assertTrue("A2 runtime request " + asked, asked.contains(Manifest.permission.ACCESS_FINE_LOCATION) && asked.contains(Manifest.permission.CAMERA));
		assertFalse("A2 background later", asked.contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION));
		assertFalse("A2 not started yet", MainActivity.da.initDone);

		// The user allows them in the system dialog; back in the app the background-location info follows.
		List<String> runtime = new ArrayList<>(asked);
		shadowOf(app).grantPermissions(runtime.toArray(new String[0]));
		run.controller.pause().resume();
		run.run(300);
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("A2 background info", "Please allow location access \"Allow all the time\" on the next screen.", String.valueOf(shadowOf(info).getMessage()));
		info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run.run(300);
		assertTrue("A2 background requested", Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION));
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);

		// Next the "display over other apps" info, whose OK opens the system setting.
		run.controller.pause().resume();
		run.run(300);
		AlertDialog overlay = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue("A2 overlay info", String.valueOf(shadowOf(overlay).getMessage()).contains("to display over other apps."));
		overlay.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run.run(300);
		boolean opened = false;
		android.content.Intent i;
		while ((i = shadowOf(app).getNextStartedActivity()) != null)
			opened |= android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(i.getAction());
		assertTrue("A2 overlay setting opened", opened);

		// With everything granted the dialog closes on resume and the app starts on the home page.
		ShadowSettings.setCanDrawOverlays(true);
		run.controller.pause().resume();
		assertFalse("A2 dialog closed", dp.isForceGround());
		assertTrue("A2 app started", run.runUntil(() -> MainActivity.hasPermissions && MainActivity.da.initDone, 15000));
		assertEquals("A2 home page", 102, MainActivity.mViewPager.getCurrentFragment());
	}
}
