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

/** The start: the app logs in at the stand-in server, shows the home page and lists the pushed task. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class AppStartTest {
	final AppRun run = new AppRun();

	@After
	public void tearDown() {
		run.stop();
	}

	@Test
	public void logsInShowsHomePageAndListsTheScenarioTask() throws Exception {
		run.startServer("examples/scenario.txt");
		run.pointProfileAt("127.0.0.1", run.port);
		MainActivity a = run.start();
		assertTrue("scenario played", run.runUntil(run.serverOut, "scenario: done", 60000));
		// Its result is not asserted; it only gives the app up to 10 s more before the log is
		// read.
		run.runUntil(run.serverOut, "APP> PING", 10000);

		List<String> words = new ArrayList<>();
		synchronized (run.serverOut) {
			for (String s : run.serverOut)
				if (s.startsWith("APP> ")) words.add(s.substring(5).split(" ")[0]);
		}
		// Only the first five commands are compared, so later lines such as pings do not affect
		// it.
		assertEquals("[LOGIN, HELLO, GETVERSION, GETSTATE, GETTASKS]", words.subList(0, 5).toString());

		assertEquals(102, MainActivity.mViewPager.getCurrentFragment());
		List<String> texts = AppRun.screenTexts(a);
		for (String button : new String[]{"Load", "Load end", "Drive", "Arrival"})
			assertTrue("status button " + button + " in " + texts, texts.contains(button));
		assertTrue("task target shown in " + texts, texts.toString().contains("Industrial Road 1, Sample Town"));
		assertEquals(2, MainActivity.da.tasks.size());
	}
}
