/*
 * Listens for the Bluetooth ACL-disconnected broadcast and reads the device it carries. It asks
 * the GaugeConnectionManager singleton for a connection with that device's address and closes that
 * connection if one exists.
 */
package com.lanrelin.sdklib.comms.connections;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Closes the gauge connection of a Bluetooth device whose link has dropped.
 */
public class DisconnectReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other broadcast delivered here is ignored.
        if (!BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
            return;
        }
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device == null) {
            return;
        }
        // Null when this device has no open gauge connection, in which case there is nothing to
        // close.
        GaugeConnection connection = GaugeConnectionManager.getInstance().getConnection(device.getAddress());
        if (connection != null) {
            GaugeConnectionManager.getInstance().close(connection);
        }
    }
}
