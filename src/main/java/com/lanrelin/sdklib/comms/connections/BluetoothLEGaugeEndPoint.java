/*
 * Bridges a Bluetooth LE GATT link to the same byte-stream interface through two ring buffers.
 * connect starts an asynchronous GATT connection and returns at once; the callback then discovers
 * services, and subscribe picks a transmit and a receive characteristic and enables notifications
 * on the receive one. Notifications are appended to mInData, which the read methods drain. Writes
 * append to mOutData and call pingWrite, which, unless mIsBusy is set, sends queued bytes in
 * chunks; each onCharacteristicWrite sends the next chunk until the queue is empty.
 */
package com.lanrelin.sdklib.comms.connections;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class BluetoothLEGaugeEndPoint implements GaugeEndPoint {
	private static final String TAG = BluetoothLEGaugeEndPoint.class.getSimpleName();
	/**
	 * Largest number of bytes in one characteristic write; for example 50 queued bytes go out as
	 * 21, 21 and 8.
	 */
	private static final int blockSize = 21;
	
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothDevice mBluetoothDevice;
	private BluetoothGatt mBluetoothGatt;

	private RingBuffer mInData = new RingBuffer(16 * 1024);
	private RingBuffer mOutData = new RingBuffer(16 * 1024);

	private GaugeConnectionInfo mInfo = null;
	
	
	/**
	 * subscribe tries these services in order and keeps the first one that holds both a receive
	 * and a transmit characteristic from the lists below.
	 */
	static UUID[] mServices = { UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"), UUID.fromString("BC2F4CC6-AAEF-4351-9034-D66268E328F0"), };
		
	static UUID[] rxCharacteristics = {
		UUID.fromString("06D1E5E7-79AD-4A71-8FAA-373789F7D93C"),
		UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E"),
		UUID.fromString("06D1E5E7-79AD-4A71-8FAA-373789F7D93C"),
	};
	
	static  UUID[] txCharacteristics = {
		UUID.fromString("06D1E5E7-79AD-4A71-8FAA-373789F7D93C"),
		UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E"),
		UUID.fromString("06D1E5E7-79AD-4A71-8FAA-373789F7D93C"),
	};
	
	private BluetoothGattCharacteristic mTx, mRx;
	
	private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
	/**
	 * Emits two uppercase hex digits per byte, colon-separated, with a trailing space: {0x0A,
	 * 0xFF} becomes "0A:FF ". Each byte takes three chars, so an empty array gives an empty
	 * string.
	 */
	public static String bytesToHex(byte[] bytes) {
	    char[] hexChars = new char[bytes.length * 3];
	    for ( int j = 0; j < bytes.length; j++ ) {
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 3] = HEX_ARRAY[v >>> 4];
	        hexChars[j * 3 + 1] = HEX_ARRAY[v & 0x0F];
	        if (j != bytes.length - 1) {
	        	hexChars[j * 3 + 2] = ':';
	        } else {
	        	hexChars[j * 3 + 2] = ' ';	        	
	        }
	    }
	    
	    return new String(hexChars);
	}
	
	public BluetoothLEGaugeEndPoint(GaugeConnectionInfo info) {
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
		
	private Object mLock = new Object();
	/**
	 * Set while a chunk chain is running or before subscription completes; pingWrite only starts
	 * sending when it is false.
	 */
	private boolean mIsBusy = false;
	
	/**
	 * Takes up to blockSize bytes out of mOutData and starts one write of them; with nothing
	 * queued it clears mIsBusy, which ends the chain. If the GATT stack refuses the write, mIsBusy
	 * is cleared so a later pingWrite can start again.
	 */
	private void writeDataToCharacteristic() {
		byte[] buffer;
		synchronized (mLock) {
			int copyLength = Math.min(mOutData.getLength(), blockSize);
			if (copyLength > 0) {
				mIsBusy = true;
				buffer = new byte[copyLength];
				mOutData.read(buffer, 0, copyLength);				
				Log.d(TAG, "OUT: " + bytesToHex(buffer));
				mTx.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
				mTx.setValue(buffer);
				if (!mBluetoothGatt.writeCharacteristic(mTx)) {
					mIsBusy = false;
				}
			} else {
				mIsBusy = false;
			}
		
		}
	}
	
	private void pingWrite() {
		synchronized (mLock) {
			if (!mIsBusy) {
				writeDataToCharacteristic();
			}
		}
	}	
	
	/**
	 * mRx and mTx are reset per service so a partial match in one service is not carried into the
	 * next. Because both lists start with the same UUID, a service exposing it uses one
	 * characteristic for both directions. Once both are found, notifications are enabled locally
	 * and by writing the enable value to the receive characteristic's descriptor, and the loop
	 * stops.
	 */
	private void subscribe(BluetoothGatt gatt) {
		for (int l = 0 ; l < mServices.length; l++) {
			BluetoothGattService service = gatt.getService(mServices[l]);
			if (service != null) {
				mRx = null;
				mTx = null;
				
				for (int i = 0; i < rxCharacteristics.length; i++) {
					BluetoothGattCharacteristic c = service.getCharacteristic(rxCharacteristics[i]);
					if (c != null) {
						mRx = c;
						break;
					}
				}
		
				for (int i = 0; i < txCharacteristics.length; i++) {
					BluetoothGattCharacteristic c = service.getCharacteristic(txCharacteristics[i]);
					if (c != null) {
						mTx = c;
						break;
					}
				}
				
				if (mRx != null && mTx != null) {
					BluetoothGattDescriptor descriptor = mRx.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
					gatt.setCharacteristicNotification(mRx, true);
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					gatt.writeDescriptor(descriptor);
					// Writes are allowed from here on, and bytes queued earlier go out when
					// onDescriptorWrite fires, or on the next write call.
					mIsBusy = false;
					break;
				}
			}
		}
	}

	@Override
	public boolean connect() {
		// Starts busy so bytes written before subscription finishes are only queued, not sent to a
		// null characteristic.
		mIsBusy = true;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(mInfo.Address);
		// Returning true only means the attempt was started; progress arrives later through
		// mGattCallback.
		mBluetoothGatt = mBluetoothDevice.connectGatt(mInfo.Context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
		return true;
	}

	@Override
	public void disconnect() {
		if (mBluetoothGatt == null)
			return;

		try {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		} catch (Exception e) {
			Log.d(TAG, "dead object: " + e.getMessage());
		}
	}

	// Implements callback methods for GATT events that the app cares about.  For example,
	// connection change and services discovered.
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		    if (newState == BluetoothProfile.STATE_CONNECTED) {
		        Log.d(TAG, "Connected to GATT server.");
		        // Discovery is started only here, so subscribe runs only after a connection is
		        // made.
		        gatt.discoverServices();
		    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
        		Log.d(TAG, "Disconnected from GATT server.");
		    }
		}

		@Override
		// New services discovered
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Log.d(TAG, "onServicesDiscovered: " + status);

			if (status == BluetoothGatt.GATT_SUCCESS) {
				subscribe(gatt);				
			}
		}
	
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// Sends bytes queued while the descriptor write was pending.
			pingWrite();
		}
	
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Sends the next chunk whatever the status; mIsBusy stays true until the queue runs
			// empty.
			writeDataToCharacteristic();
		}
	
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			final byte[] data = characteristic.getValue();
			Log.i(TAG, "IN: " + bytesToHex(data));
			// Appends each notification payload to mInData for the read methods.
			mInData.write(data, 0, data.length);
		}
	};

	@Override
	public void write(int oneByte) throws IOException {
		byte[] buffer = new byte[] { (byte)oneByte };
		mOutData.write(buffer, 0, buffer.length);
		pingWrite();
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		mOutData.write(buffer, 0, buffer.length);
		pingWrite();
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		mOutData.write(buffer, offset, count);
		pingWrite();
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		return mInData.read(buffer, 0, buffer.length);
	}

	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
		return mInData.read(buffer, byteOffset, byteCount);
	}

	@Override
	public int read() throws IOException {
		byte[] buffer = new byte[1];
		mInData.read(buffer, 0, buffer.length);		
		return buffer[0] & 0xFF;
	}

	@Override
	public int available() throws IOException {
		return mInData.getLength();
	}

	@Override
	public void flush() throws IOException {
	}

}
