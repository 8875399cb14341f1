/*
 * An immutable pair of a name and a type word. The type word's low byte gives the value length and
 * bits 8 to 13 give its class, so 0x0304 is 4 bytes of text.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

/**
 * A remote control variable as listed by the gauge: its name and type word (see
 * RemoteControlDescriptionMessage).
 */
public class Variable {
    private final String mName;
    private final short mVarType;

    public Variable(String name, short varType) {
        mName = name;
        mVarType = varType;
    }

    public String getName() {
        return mName;
    }

    public short getVarType() {
        return mVarType;
    }
}
