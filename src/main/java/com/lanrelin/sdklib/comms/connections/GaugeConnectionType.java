package com.lanrelin.sdklib.comms.connections;

// -------------------------------------------------------------------------------------------------------------------
// --- CLASS : GaugeConnectionType
// --- Enumeration defining how to connect to the gauge.
// -------------------------------------------------------------------------------------------------------------------
public enum GaugeConnectionType {
    
/**
 * Bluetooth classic connection
 */
    BluetoothClassic,
    
/**
 * Bluetooth LE connection.
 */
    BluetoothLE,
}
