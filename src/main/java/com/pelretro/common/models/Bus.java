/*
 * Holds the physical-bus settings for one diagnostic connection, read from a JSON object by the
 * constructor. The protocol decides which half is filled: K-line protocols load the pin, baud
 * rate, timing, echo and wakeup keys, and every other protocol loads the CAN channel, speed and
 * resistor keys, while the other half keeps its defaults.
 */
package com.pelretro.common.models;

import com.pelretro.common.rd.RDProtocolType;

import org.json.JSONException;
import org.json.JSONObject;

public class Bus {
    /**
     * Stays "none" when the JSON has no usable wakeup key, while the other fields fall back to 0,
     * false or null.
     */
    public String kLineWakeup = "none";
    public int kLineObdPin;
    public String kLineBaudrate;
    private boolean kLineIgnoreEcho;
    private int kLineInterByteTime;
    private int kLineIso9141_P3Min;
    private int kLineIso9141_P1Max;

    public int canChannel;
    public int canSpeed;
    public int canResistor;

    public Bus(JSONObject jsonFile, RDProtocolType protocol) {
        // Only protocols for which isKline() returns true take this branch, so eISO14230_AUTO and
        // unknown read the CAN keys instead.
        if (protocol.isKline()) {
            // Each key sits in its own try, so a missing or non-convertible key skips only that
            // field instead of aborting the rest.
            try {
                kLineObdPin = jsonFile.getInt("OBDIIPin");
            } catch (JSONException e) {
                //not in file
            }
            try {
                kLineBaudrate = jsonFile.getString("baudRate");
            } catch (JSONException e) {
                //not in file
            }
            try {
                kLineInterByteTime = jsonFile.getInt("interbyteTime");
            } catch (JSONException e) {
                //not in file
            }
            try {
                kLineIgnoreEcho = jsonFile.getBoolean("ignoreEcho");
            } catch (JSONException e) {
                //not in file
            }
            try {
                kLineIso9141_P1Max = jsonFile.getInt("iso9141_P1Max");
            } catch (JSONException e) {
                //not in file
            }
            try {
                kLineIso9141_P3Min = jsonFile.getInt("iso9141_P3Min");
            } catch (JSONException e) {
                //not in file
            }
            try {
                kLineWakeup = jsonFile.getString("wakeup");
            } catch (JSONException e) {
                //not in file
            }
        } else {
            try {
                canChannel = jsonFile.getInt("canChannel");
            } catch (JSONException e) {
                //not in file
            }
            try {
                canSpeed = jsonFile.getInt("canSpeed");
            } catch (JSONException e) {
                //not in file
            }
            try {
                canResistor = jsonFile.getInt("canResistor");
            } catch (JSONException e) {
                //not in file
            }
        }
    }
}
