/*
 * Listens for Bluetooth discovery broadcasts, adds found devices whose name starts with a
 * configured prefix and contains the optional substring to the list adaptor, and records when
 * every found device was last seen. When a discovery round finishes it drops devices unseen for
 * over 30 seconds from both the adaptor and its tracking list, then starts a new discovery, so
 * scanning restarts after each round.
 */
package com.lanrelin.sdklib.comms.connections;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanrelin.sdklib.BluetoothDevicesAdaptor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DiscoverReceiver extends BroadcastReceiver {
	public DiscoverReceiver() { }
	
	/**
	 * Pairs a device with the time of its latest sighting; the tracking list holds one entry per
	 * address.
	 */
	private class BluetoothDeviceFreshness {
		private BluetoothDevice mDevice;
		private Date mLastSeen;
		
		public BluetoothDeviceFreshness(BluetoothDevice device, Date lastSeen) {
			mDevice = device;
			mLastSeen = lastSeen;
		}

		public BluetoothDevice getDevice() {
			return mDevice;
		}

		public Date getLastSeen() {
			return mLastSeen;
		}

		public void setLastSeen(Date lastSeen) {
			this.mLastSeen = lastSeen;
		}
	}
	
	private ArrayList<BluetoothDeviceFreshness> mFreshDevices = new ArrayList<BluetoothDeviceFreshness>();
	
	private ArrayList<String> mPrefixes = new ArrayList<String>();
	private String mContains;
	private BluetoothDevicesAdaptor mListViewAdaptor;
	private BluetoothAdapter mBTAdapter = BluetoothAdapter.getDefaultAdapter();
	
	public DiscoverReceiver(String contains, BluetoothDevicesAdaptor listViewAdaptor, String[] prefixes) {
		mContains = contains;
		mListViewAdaptor = listViewAdaptor;
		for(String prefix : prefixes) {
			mPrefixes.add(prefix);
		}
	}
		
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action == BluetoothDevice.ACTION_FOUND) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			boolean ok = false;
			for (String prefix : mPrefixes) {
				// A device with no name never matches a prefix, so it is never listed, though it
				// is still tracked below.
				if (device.getName() != null && device.getName().startsWith(prefix)) {
					ok = true;
					break;
				}
			}
			
			// Only matching devices are listed, but every found device is tracked for freshness
			if (ok && (mContains == null || device.getName() != null && device.getName().contains(mContains))
					&& !mListViewAdaptor.hasBluetoothDevice(device)) {
				mListViewAdaptor.add(device);
			}
			
			BluetoothDeviceFreshness bdf = null;
			// Matches by address rather than object identity, since each broadcast carries its own
			// device object.
			for (BluetoothDeviceFreshness d : mFreshDevices) {
				if (d.getDevice().getAddress().equals(device.getAddress())) {
					bdf = d;
				}
			}
					
			if (bdf != null) {
				bdf.setLastSeen(Calendar.getInstance().getTime());
				return;
			}

			mFreshDevices.add(new BluetoothDeviceFreshness(device, Calendar.getInstance().getTime()));
		} else if (action == BluetoothAdapter.ACTION_DISCOVERY_FINISHED ) {
				
			Date now = Calendar.getInstance().getTime();
			ArrayList<BluetoothDeviceFreshness> stale = new ArrayList<BluetoothDeviceFreshness>();
	
			for (BluetoothDeviceFreshness d : mFreshDevices) {
				// Compares milliseconds: a device last seen 31 000 ms ago is stale, one seen
				// exactly 30 000 ms ago is kept.
				if (now.getTime() - d.getLastSeen().getTime() > 30 * 1000) {
					stale.add(d);
				}
			}
	
			// Removal runs in a second loop because removing from mFreshDevices inside the
			// for-each above would throw a ConcurrentModificationException.
			for (BluetoothDeviceFreshness d : stale) {
				mListViewAdaptor.remove(d.getDevice());
				mFreshDevices.remove(d);
			}
	
			mBTAdapter.startDiscovery();
		}
	}
	
}
