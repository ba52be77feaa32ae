package com.selnerix.apis;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.selnerix.statusandroid.AppRun;
import com.selnerix.statusandroid.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * N1: the drum probe on Bluetooth (serial port profile). Robolectric's Bluetooth stands in for the
 * paired probe; the test plays the probe's side of the socket. The paired devices come only after
 * the start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ProbeTest {
	final AppRun run = new AppRun();

	@After
	public void tearDown() {
		run.stop();
	}

	@Test
	public void serverCommandGoesToTheProbeAndItsReplyBack() throws Exception {
		run.startServer("src/test/resources/scenarios/board.txt");
		run.pointProfileAt("127.0.0.1", run.port);
		RuntimeEnvironment.getApplication().getSharedPreferences("settings.xml", Context.MODE_PRIVATE).edit()
				.putString("probebltname", "Drum probe 7").commit();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice probe = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(probe).setName("Drum probe 7");
		// At the start the paired devices are not to be had (null, as on an error): the search fails.
		shadowOf(adapter).setBondedDevices(null);
		MainActivity a = run.start();
		assertTrue("logged in", run.runUntil(run.serverOut, "APP> GETTASKS", 30000));
		// Then they are, one without a name yet: a probe command without a device searches again.
		shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(ShadowBluetoothDevice.newInstance("00:11:22:33:44:66"), probe)));
		run.serverSend("PROBE 4,5000,{{b64:GETVER}}");
		assertTrue("probe found", run.runUntil(() -> MainActivity.da.devices.probe.IsConnected(), 30000));

		// The server sends a command for the probe; the app writes it on the probe's socket.
		BluetoothSocket socket = probe.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		InputStream fromApp = shadowOf(socket).getOutputStreamSink();
		OutputStream toApp = shadowOf(socket).getInputStreamFeeder();
		run.serverSend("PROBE 5,5000,{{b64:GETVER}}");
		StringBuilder got = new StringBuilder();
		assertTrue("command at the probe", run.runUntil(() -> {
			try {
				while (fromApp.available() > 0) got.append((char) fromApp.read());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return got.toString().endsWith("\r\n");
		}, 20000));
		assertEquals("GETVER\r\n", got.toString());
		// The probe answers; the reply goes back to the server.
		toApp.write("V1.2\r\n".getBytes(StandardCharsets.US_ASCII));
		toApp.flush();
		assertTrue("reply at the server", run.runUntil(run.serverOut, "APP> SERIALDATA 4711,ibb,0,5,VjEuMg0K", 20000));
	}
}
