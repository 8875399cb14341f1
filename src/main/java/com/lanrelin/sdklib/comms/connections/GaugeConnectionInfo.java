/*
 * Holds one connection's type, address, display name and Android Context in public, mutable
 * fields, all of which the constructor sets.
 */
package com.lanrelin.sdklib.comms.connections;

import android.content.Context;

public class GaugeConnectionInfo {
    public GaugeConnectionType ConnectionType;
    public String Address;
    public String Name;
    public Context Context;

    public GaugeConnectionInfo(Context context, GaugeConnectionType connectionType, String address, String name){
        ConnectionType = connectionType;
        Address = address;
        Name = name;
        Context = context;
    }
}
