package com.selnerix.statusandroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The launcher: runs the app as a user would, against the stand-in dispatch server (and the
 * stand-in IOIO board when -Dboard is given). Not part of the normal test run; start it with
 * the command in the README:
 * mvn -B test -Dtest=StartApp -Dseconds=30 -Dscenario=examples/scenario.txt [-Dboard=examples/board.txt]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class StartApp {
	@Test
	public void run() throws Exception {
		AppRun run = new AppRun();
		try {
			run.startServer(System.getProperty("scenario", "examples/scenario.txt"));
			if (System.getProperty("board") != null) run.startBoard(System.getProperty("board"));
			run.pointProfileAt("127.0.0.1", run.port);
			MainActivity a = run.start();
			run.run(Long.parseLong(System.getProperty("seconds", "30")) * 1000L);
			System.out.println("===== The screen shows:");
			for (String t : AppRun.screenTexts(a)) System.out.println("  " + t);
			File png = new File(System.getProperty("shot", "target/screen.png"));
			AppRun.screenshot(a, png);
			System.out.println("===== Screenshot: " + png.getAbsolutePath());
		} finally {
			run.stop();
		}
	}
}
