package com.selnerix.statusandroid;

import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * L2: this is the Play build, so an update the server announces is taken from the store: the
 * update icon appears and the store's update check runs. (L1, the APK download, is for the other
 * builds only and cannot run in this one.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class UpdatesTest {
	final AppRun run = new AppRun();

	@After
	public void tearDown() {
		run.stop();
	}

	@Test
	public void serverAnnouncedUpdateStartsTheStoreCheck() throws Exception {
		run.startServer("src/test/resources/scenarios/appshell.txt");
		run.pointProfileAt("127.0.0.1", run.port);
		MainActivity a = run.start();
		assertTrue(run.runUntil(run.serverOut, "SRV< STATE", 60000));
		run.run(1500);
		ImageView icon = a.findViewById(R.id.ivUpdate);
		assertEquals("L2 no update icon yet", View.GONE, icon.getVisibility());

		run.serverSend("UPDATE ,{{b64:3.637}}");
		assertTrue("L2 update icon", run.runUntil(() -> icon.getVisibility() == View.VISIBLE, 10000));
		assertTrue("L2 store update pending", MainActivity.da.doPlayUpdate);

		// A tap on the icon checks at once (the debug log shows the store check).
		MainActivity.da.debugMode = true;
		MainActivity.da.log.getLogAndClear();
		icon.performClick();
		run.run(500);
		assertTrue("L2 store check: " + MainActivity.da.log.getLog(), MainActivity.da.log.getLog().contains("update: checkPlayStoreUpdate"));
	}
}
