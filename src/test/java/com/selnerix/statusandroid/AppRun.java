package com.selnerix.statusandroid;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnerix.dialog.DialogPermissions;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part of a run of the app under Robolectric: starts the stand-in dispatch server
 * (and, when asked, the stand-in IOIO board) as processes of this machine, points the active
 * profile at the server through the app's settings, grants the permissions a user grants in
 * DialogPermissions, starts MainActivity and keeps the UI loop, the timers and the server thread
 * running. Used by the launcher {@link StartApp} and by the tests.
 */
public class AppRun {
	public final List<String> serverOut = Collections.synchronizedList(new ArrayList<String>());
	public final List<String> boardOut = Collections.synchronizedList(new ArrayList<String>());
	final List<Process> processes = new ArrayList<>();
	public ActivityController<MainActivity> controller;
	public int port;

	public static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Starts a stand-in of stubs/standin as a process; its output is echoed and kept in {@code out}. */
	Process startStandin(String name, final List<String> out, String... args) throws Exception {
		List<String> cmd = new ArrayList<>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.add("-cp");
		cmd.add(new File(System.getProperty("standin.classes", "target/classes")).getAbsolutePath());
		cmd.add("standin." + name);
		Collections.addAll(cmd, args);
		final Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		processes.add(p);
		Thread t = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
				String line;
				while ((line = r.readLine()) != null) {
					out.add(line);
					System.out.println("[" + name + "] " + line);
				}
			} catch (Exception ignored) {
			}
		});
		t.setDaemon(true);
		t.start();
		return p;
	}

	public void startServer(String scenario) throws Exception {
		port = freePort();
		startStandin("DispatchServer", serverOut, String.valueOf(port), scenario);
		waitFor(serverOut, "listening", 10000);
	}

	public void startBoard(String scenario) throws Exception {
		startStandin("IoioBoard", boardOut, scenario, "127.0.0.1:4545");
	}

	/** Sets the active profile's server, as a user does on the profile screen (plain TCP). */
	public void pointProfileAt(String host, int port) {
		Context ctx = RuntimeEnvironment.getApplication();
		SharedPreferences p = ctx.getSharedPreferences("settings.xml", Context.MODE_PRIVATE);
		p.edit().putString("curProfile", "0")
				.putString("ip", host)
				.putString("port", String.valueOf(port))
				.putString("vehno", "4711")
				.putString("user", "driver")
				.putString("password", "secret")
				.putBoolean("issecure", false)
				.commit();
	}

	public MainActivity start() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(DialogPermissions.getRecommendedPermissions());
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}

	/** Keeps the app running for the given time: the UI loop runs while real time passes. */
	public void run(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
	}

	/** Runs the app until a line containing {@code text} is in {@code out}, at most {@code millis}. */
	public boolean runUntil(List<String> out, String text, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (contains(out, text)) return true;
			run(200);
		}
		return contains(out, text);
	}

	static boolean contains(List<String> out, String text) {
		synchronized (out) {
			for (String s : out) if (s.contains(text)) return true;
		}
		return false;
	}

	static void waitFor(List<String> out, String text, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!contains(out, text) && System.currentTimeMillis() < end) Thread.sleep(50);
	}

	/** The texts the screen shows: the activity and the dialog on top, each shown text once per view. */
	public static List<String> screenTexts(Activity a) {
		List<String> texts = new ArrayList<>();
		collect(a.getWindow().getDecorView(), texts);
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing() && d.getWindow() != null) collect(d.getWindow().getDecorView(), texts);
		return texts;
	}

	static void collect(View v, List<String> texts) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.toString().trim().length() > 0) texts.add(t.toString().trim());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), texts);
		}
	}

	/** Draws the activity's window into a PNG. */
	public static void screenshot(Activity a, File png) throws Exception {
		View root = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream(png)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	public void stop() {
		try {
			if (controller != null) controller.pause().stop().destroy();
		} catch (Exception ignored) {
		}
		for (Process p : processes) p.destroy();
	}
}
