/*
 * Holds discovered BluetoothDevice objects in the order they were added, for a list view. add and
 * remove change the list and notify the view at once. A device is identified by its hardware
 * address, which remove and hasBluetoothDevice match through indexOf. add itself does no check, so
 * adding the same device twice lists it twice.
 */
package com.lanrelin.sdklib;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * List of the Bluetooth devices found by the device picker, one row per device with its name over
 * its address. Changes must be made on the main thread.
 */
public class BluetoothDevicesAdaptor extends BaseAdapter {
    private final LayoutInflater mInflater;
    private final ArrayList<BluetoothDevice> mDevices = new ArrayList<>();

    public BluetoothDevicesAdaptor(Activity activity) {
        // The activity's inflater is kept so rows are built with that activity's theme.
        mInflater = activity.getLayoutInflater();
    }

    public void add(BluetoothDevice device) {
        mDevices.add(device);
        notifyDataSetChanged();
    }

    /**
     * Removes the entry with the device's address, if listed.
     */
    public void remove(BluetoothDevice device) {
        int index = indexOf(device);
        if (index >= 0) {
            mDevices.remove(index);
            notifyDataSetChanged();
        }
    }

    /**
     * Devices are matched by address.
     */
    public boolean hasBluetoothDevice(BluetoothDevice device) {
        return indexOf(device) >= 0;
    }

    public BluetoothDevice getBluetoothDevice(int position) {
        return mDevices.get(position);
    }

    private int indexOf(BluetoothDevice device) {
        for (int i = 0; i < mDevices.size(); i++) {
            // Addresses are compared as strings, so two distinct BluetoothDevice objects for the
            // same hardware match. A null device argument would throw here.
            if (mDevices.get(i).getAddress().equals(device.getAddress())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return mDevices.size();
    }

    @Override
    public Object getItem(int position) {
        return mDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes for every row after a removed one.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused. Otherwise the platform's two-line layout supplies text1 and
        // text2.
        View view = (convertView != null) ? convertView : mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        BluetoothDevice device = mDevices.get(position);
        // A device can report no name. The row then shows its address on both lines.
        String name = device.getName();
        ((TextView) view.findViewById(android.R.id.text1)).setText((name != null) ? name : device.getAddress());
        ((TextView) view.findViewById(android.R.id.text2)).setText(device.getAddress());
        return view;
    }
}
