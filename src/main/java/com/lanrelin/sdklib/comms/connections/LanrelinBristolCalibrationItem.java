/*
 * Holds the probe serial and calibration time that were in force for a Bristol collect, both
 * filled from one JSON object.
 */
package com.lanrelin.sdklib.comms.connections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Probe calibration in force during a Bristol collect, read from the gauge's JSON.
 */
public class LanrelinBristolCalibrationItem {
    /**
     * The probe serial number
     */
    public String ProbeSerial;

    /**
     * The time the calibration was made
     */
    public String Timestamp;

    /**
     * Parse the calibration item from a JSON object; null leaves the fields as they are
     * @param json	The JSON object to parse data from
     * @throws JSONException
     */
    public void parseJson(JSONObject json) throws JSONException {
        if (json == null)
            return;

        // optString gives an empty string for a missing key, so a present but partial object
        // clears any earlier value rather than keeping it.
        ProbeSerial = json.optString("ProbeSerial");
        Timestamp = json.optString("Timestamp");
    }
}
