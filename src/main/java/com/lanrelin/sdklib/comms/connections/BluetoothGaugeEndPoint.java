/*
 * Opens a classic Bluetooth RFCOMM socket to the device at the address in the connection info and
 * exposes that socket's streams as GaugeEndPoint's byte-level calls. connect resolves the device
 * through the default adapter and hands off to connectSocket, which tries up to three ways of
 * creating a socket before blocking on the connection. The read, write, flush and available
 * methods delegate to streams that only a successful connectSocket stores, so connect must succeed
 * before any of them are used.
 */
package com.lanrelin.sdklib.comms.connections;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

public class BluetoothGaugeEndPoint implements GaugeEndPoint {
	
	private BluetoothDevice mBluetoothDevice;
	private BluetoothSocket mBluetoothSocket = null;
	private BluetoothAdapter mBluetoothAdapter;
	
	private GaugeConnectionInfo mInfo = null;
	
	protected InputStream mInputStream;
	protected OutputStream mOutputStream;
	
	public BluetoothGaugeEndPoint(GaugeConnectionInfo info) {
		mInfo = info;		
	}

	public GaugeConnectionInfo getInfo() {
		return mInfo;
	}

	public String getDeviceName() {
		return mInfo.Name;
	}
	
	public String getDeviceAddress() {
		return mInfo.Address;
	}
	
	/**
	 * Service UUID passed to the insecure reflective attempt and to the final public call; the
	 * second strategy passes a number instead.
	 */
	private static final UUID RFCOMM_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	/**
	 * Returns true only when a socket was created, connected and yielded both streams; every
	 * failure path returns false. Socket creation falls through three strategies in order: a
	 * hidden insecure call by UUID, a hidden call taking the int 1, then the public call, each
	 * later one running only while mBluetoothSocket is still null.
	 */
	protected boolean connectSocket() {
		//Attempt an insecure connection
		Method method = null;
		// For one exact device name the insecure attempt is skipped and creation goes straight to
		// the fallbacks.
		if (getDeviceName().compareTo("asus ME173X") != 0) {
			try {
				method = mBluetoothDevice.getClass().getMethod("createInsecureRfcommSocketToServiceRecord", new Class[] { UUID.class });
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}
	
			if (method != null) {
				try {
					// Any reflection failure, including an exception thrown inside the invoked
					// method, leaves the socket null so the next strategy runs.
					mBluetoothSocket = (BluetoothSocket) method.invoke(mBluetoothDevice, RFCOMM_UUID);
				} catch (IllegalArgumentException e) {
					mBluetoothSocket = null;
				} catch (IllegalAccessException e) {
					mBluetoothSocket = null;
				} catch (InvocationTargetException e) {
					mBluetoothSocket = null;
				}
			}
		}
		
		if (mBluetoothSocket == null) {
			//Attempt to use a fallback connection
			method = null;
			try {
				method = mBluetoothDevice.getClass().getMethod("createRfcommSocket", new Class[] { int.class } );
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}
	
			if (method != null) {
				try {
					mBluetoothSocket = (BluetoothSocket) method.invoke(mBluetoothDevice, 1);
				} catch (IllegalArgumentException e) {
					mBluetoothSocket = null;
				} catch (IllegalAccessException e) {
					mBluetoothSocket = null;
				} catch (InvocationTargetException e) {
					mBluetoothSocket = null;
				}
			}
		}
		
		if (mBluetoothSocket == null) {
			try {
				mBluetoothSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(RFCOMM_UUID);
			} catch (IOException e) {
				return false;
			}
		}

		// Connect the device through the socket. This will block
		// until it succeeds or throws an exception
		try {
		    mBluetoothSocket.connect();
		} catch (IOException connectException) {
		    try {
				// A failed connect closes the socket before returning false; the field still
				// refers to that closed socket.
				mBluetoothSocket.close();
			} catch (IOException closeException) { }
		    return false;
		}
		
        // Get the streams of the connected socket
        try {
			mInputStream = mBluetoothSocket.getInputStream();
			mOutputStream = mBluetoothSocket.getOutputStream();
		} catch (IOException e) {
			return false;
		}
        
        return true;
	}
	
	public boolean connect() {
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// The device is looked up from the stored address on every call, so a reconnect gets fresh
		// adapter and device references.
		mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(mInfo.Address);
		
		return connectSocket();
	}

	public void disconnect() {
		try {
			mBluetoothSocket.close();
		} catch (IOException e) {
		}

	}

	public void write(int oneByte) throws IOException {
		mOutputStream.write(oneByte);
	}

	public void write(byte[] buffer) throws IOException {
		mOutputStream.write(buffer);
	}

	public void write(byte[] buffer, int offset, int count) throws IOException {
		mOutputStream.write(buffer, offset, count);
	}

	public void flush() throws IOException {
		mOutputStream.flush();
	}

	public int read(byte[] buffer) throws IOException {
		return mInputStream.read(buffer);
	}

	public int read(byte[] buffer, int byteOffset, int byteCount)	throws IOException {
		return mInputStream.read(buffer, byteOffset, byteCount);
	}

	public int read() throws IOException {
		return mInputStream.read();
	}

	public int available() throws IOException {
		return mInputStream.available();
	}

}
