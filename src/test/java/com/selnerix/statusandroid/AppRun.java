package com.selnerix.statusandroid;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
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

	Process server;

	public void startServer(String scenario) throws Exception {
		startServer(scenario, freePort());
	}

	/** Starts the stand-in server on a given port (e.g. one the profile already points at). */
	public void startServer(String scenario, int port) throws Exception {
		this.port = port;
		server = startStandin("DispatchServer", serverOut, String.valueOf(port), scenario, "--whole");
		waitFor(serverOut, "listening", 10000);
	}

	/** Types a line on the stand-in server's keyboard: it sends it (placeholders expanded) to the logged-in app. */
	public void serverSend(String line) throws Exception {
		java.io.OutputStream o = server.getOutputStream();
		o.write((line + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
		o.flush();
	}

	/** Stops the stand-in server: the app loses its connection (and cannot reconnect). */
	public void stopServer() throws Exception {
		server.destroy();
		server.waitFor();
	}

	Process board;

	public void startBoard(String scenario) throws Exception {
		board = startStandin("IoioBoard", boardOut, scenario, "127.0.0.1:4545");
	}

	/** Types an action on the stand-in board's keyboard (a scenario 'at' action without the time): it happens at once. */
	public void boardSays(String action) throws Exception {
		java.io.OutputStream o = board.getOutputStream();
		o.write((action + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
		o.flush();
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
		// The connection checks reach this machine instead of their fixed public addresses.
		SharedPreferences p = app.getSharedPreferences("settings.xml", Context.MODE_PRIVATE);
		if (!p.contains("checkhost")) p.edit().putString("checkhost", "127.0.0.1").commit();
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

	/** Runs the app until {@code cond} holds (checked on the test thread between UI passes), at most {@code millis}. */
	public boolean runUntil(java.util.function.BooleanSupplier cond, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (cond.getAsBoolean()) return true;
			run(200);
		}
		return cond.getAsBoolean();
	}

	static boolean contains(List<String> out, String text) {
		synchronized (out) {
			for (String s : out) if (s.contains(text)) return true;
		}
		return false;
	}

	/** The last line of {@code out} that contains {@code text}, or null. */
	public static String lastLine(List<String> out, String text) {
		synchronized (out) {
			for (int i = out.size() - 1; i >= 0; i--) if (out.get(i).contains(text)) return out.get(i);
		}
		return null;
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

	/**
	 * Swipes the pager by one page as a finger does (a programmatic page change does not run the
	 * app's page-selected jobs): to the page on the left when right is true.
	 */
	public static void swipe(View pager, boolean right) {
		int w = pager.getWidth();
		float from = right ? w * 0.1f : w * 0.9f, to = right ? w * 0.9f : w * 0.1f, y = pager.getHeight() / 2f;
		long t0 = android.os.SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(android.view.MotionEvent.obtain(t0, t0, android.view.MotionEvent.ACTION_DOWN, from, y, 0));
		for (int i = 1; i <= 10; i++)
			pager.dispatchTouchEvent(android.view.MotionEvent.obtain(t0, t0 + i * 30, android.view.MotionEvent.ACTION_MOVE, from + (to - from) * i / 10f, y, 0));
		pager.dispatchTouchEvent(android.view.MotionEvent.obtain(t0, t0 + 330, android.view.MotionEvent.ACTION_UP, to, y, 0));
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

	/** Taps the entry with the given text in the list dialog on top (a DropDown menu). */
	public static void choose(String text) {
		android.widget.ListView lv = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		List<String> seen = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			String t = ((com.selnerix.utils.DropDown.ListItem) lv.getAdapter().getItem(i)).text;
			if (t.equals(text)) {
				lv.performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
			seen.add(t);
		}
		throw new AssertionError("no entry " + text + " in " + seen);
	}

	/** Does what a camera app does with EXTRA_OUTPUT: writes a w x h JPEG through the URI it was given. */
	public static void cameraWrites(Intent camera, int w, int h) throws Exception {
		android.net.Uri out = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		try (java.io.OutputStream o = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(out)) {
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
	}

	/** The picture of the last PHOTO line the server got. */
	public static Bitmap photoSent(List<String> out) {
		String[] f = lastLine(out, "APP> PHOTO ").split(",");
		byte[] jpeg = android.util.Base64.decode(f[3], android.util.Base64.DEFAULT);
		return android.graphics.BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
	}

	/** One GPS fix at this place, as the receiver delivers it. */
	public static void gpsFix(double lat, double lon, float bearing) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(5);
		l.setBearing(bearing);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
	}

	/** Fixes at this place, as a receiver gives them twice a second, until the app has taken one. */
	public void gps(double lat, double lon) throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			gpsFix(lat, lon, 0);
			run(500);
			Location act = MainActivity.da.actLocation;
			if (act != null && act.getLatitude() == lat && act.getLongitude() == lon) return;
		}
		throw new AssertionError("gps fix not taken");
	}

	public void stop() {
		try {
			if (controller != null) controller.pause().stop().destroy();
		} catch (Exception ignored) {
		}
		for (Process p : processes) p.destroy();
	}
}
