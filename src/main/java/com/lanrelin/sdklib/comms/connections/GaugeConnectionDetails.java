/*
 * Gauge identity and capabilities, reported when comms mode starts. A connection keeps one
 * instance and hands the command a clone, so a caller that changes its copy does not alter the ids
 * stamped on later downloads. The strings start empty, while the code and capability flags start
 * at 0 and false until a setter runs.
 */
package com.lanrelin.sdklib.comms.connections;

/**
 * What a gauge reported when it entered comms mode.
 */
public class GaugeConnectionDetails implements Cloneable {
    private String mGaugeId = "";
    private String mGaugePCBId = "";
    /**
     * Set from the gauge's build code where an interface reads one; stays 0 otherwise.
     */
    private int mGaugeCode;
    private boolean mSupportsBatching;
    /**
     * Like the batching flag, it is written by the interfaces; only the setter is public here.
     */
    private boolean mSupportsLive;

    public String getGaugeId() {
        return mGaugeId;
    }

    public void setGaugeId(String gaugeId) {
        mGaugeId = gaugeId;
    }

    public String getGaugePCBId() {
        return mGaugePCBId;
    }

    public void setGaugePCBId(String gaugePCBId) {
        mGaugePCBId = gaugePCBId;
    }

    /**
     * The gauge's build code, 0 when it reports none.
     */
    public int getGaugeCode() {
        return mGaugeCode;
    }

    public void setGaugeCode(int gaugeCode) {
        mGaugeCode = gaugeCode;
    }

    public void setSupportsBatching(boolean supportsBatching) {
        mSupportsBatching = supportsBatching;
    }

    public void setSupportsLive(boolean supportsLive) {
        mSupportsLive = supportsLive;
    }

    /**
     * Shallow copy through Object.clone. All fields are primitives or immutable Strings, so the
     * copy shares nothing that can change. Because the class implements Cloneable the exception
     * cannot occur, and the AssertionError only marks that it cannot happen.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
