package com.selnerix.utils;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Opens an RFCOMM connection to a paired device (the printer). The UUIDs in uuidCandidates are
 * tried in order; without candidates the serial port profile is used.
 */
public class BluetoothConnector {

	/** Serial port profile. */
	public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final BluetoothDevice device;
	private final boolean secure;
	private final BluetoothAdapter adapter;
	private final List<UUID> uuidCandidates;
	private BluetoothSocketWrapper bluetoothSocket;

	public BluetoothConnector(BluetoothDevice device, boolean secure, BluetoothAdapter adapter, List<UUID> uuidCandidates)
	{
		this.device = device;
		this.secure = secure;
		this.adapter = adapter;
		this.uuidCandidates = new ArrayList<UUID>();
		if (uuidCandidates != null)
			this.uuidCandidates.addAll(uuidCandidates);
		if (this.uuidCandidates.isEmpty())
			this.uuidCandidates.add(SPP_UUID);
	}

	/**
	 * Cancels a running discovery (it slows the connect down) and tries the candidates one after
	 * the other. Returns the first connected socket; throws the last error if none connects.
	 */
	@SuppressLint("MissingPermission")
	public BluetoothSocketWrapper connect() throws IOException
	{
		if (adapter != null)
			adapter.cancelDiscovery();

		IOException lastError = null;
		for (UUID uuid : uuidCandidates)
		{
			BluetoothSocket rawSocket;
			if (secure)
				rawSocket = device.createRfcommSocketToServiceRecord(uuid);
			else
				rawSocket = device.createInsecureRfcommSocketToServiceRecord(uuid);
			if (rawSocket == null)
			{
				lastError = new IOException("No socket for " + uuid);
				continue;
			}
			bluetoothSocket = new NativeBluetoothSocket(rawSocket);
			try
			{
				bluetoothSocket.connect();
				Log.d("BlueConn", "Connected with " + uuid);
				return bluetoothSocket;
			} catch (IOException e)
			{
				Log.w("BlueConn", "Could not connect with " + uuid, e);
				lastError = e;
				try { bluetoothSocket.close(); } catch (IOException ce) { }
				bluetoothSocket = null;
			}
		}
		throw lastError != null ? lastError : new IOException("Could not connect to device: " + device.getAddress());
	}

	public interface BluetoothSocketWrapper {

		OutputStream getOutputStream() throws IOException;

		void connect() throws IOException;

		void close() throws IOException;
	}

	/**
	 * The wrapper over a plain BluetoothSocket.
	 */
	public static class NativeBluetoothSocket implements BluetoothSocketWrapper {

		private final BluetoothSocket socket;

		public NativeBluetoothSocket(BluetoothSocket socket)
		{
			this.socket = socket;
		}

		@Override
		public OutputStream getOutputStream() throws IOException
		{
			return socket.getOutputStream();
		}

		@SuppressLint("MissingPermission")
		@Override
		public void connect() throws IOException
		{
			socket.connect();
		}

		@Override
		public void close() throws IOException
		{
			socket.close();
		}
	}
}
