/*
 * Parses the transport-layer addressing of one diagnostic target from JSON. protocol and
 * diagAddress are required, as are txId and rxId for K-line protocols, and if any of them is
 * missing the constructor throws JSONException. The CAN keys are optional and keep the field
 * defaults when they are absent.
 */
package com.pelretro.common.models;

import com.pelretro.common.rd.RDProtocolType;

import org.json.JSONException;
import org.json.JSONObject;

public class Transport {

    public RDProtocolType protocol;
    public String iso14230_txId, iso14230_rxId;
    public String diagAddress;

    public String can_txCanId = "0x00";
    public String can_rxCanId = "0x00";
    public String can_fcCanId = "0x00";
    public boolean can_extendedAddressing = false;
    public boolean can_padding = false;
    public short can_paddingValue = 0x00;
    public int can_flowControlTimeout = 1000;
    public boolean can_sendNoProtocol = false;

    public Transport(JSONObject jsonFile) throws JSONException {
        // An unrecognised name becomes unknown, which is not K-line, so the CAN keys are read.
        protocol = RDProtocolType.fromString(jsonFile.getString("protocol"));
        diagAddress = jsonFile.getString("diagAddress");
        if (protocol.isKline()) {
            iso14230_txId = jsonFile.getString("txId");
            iso14230_rxId = jsonFile.getString("rxId");
        } else {
            // has() skips absent keys, but a present key of the wrong type still throws.
            if (jsonFile.has("txCanID")) {
                can_txCanId = jsonFile.getString("txCanID");
            }
            if (jsonFile.has("rxCanID")) {
                can_rxCanId = jsonFile.getString("rxCanID");
            }
            if (jsonFile.has("fcCanID")) {
                can_fcCanId = jsonFile.getString("fcCanID");
            }
            if (jsonFile.has("extendedAddressing")) {
                can_extendedAddressing = jsonFile.getBoolean("extendedAddressing");
            }
            if (jsonFile.has("padding")) {
                can_padding = jsonFile.getBoolean("padding");
            }
            if (jsonFile.has("paddingValue")) {
                // Only the low byte is kept, so 0x1AB becomes 0xAB and -1 becomes 0xFF.
                can_paddingValue = (short)(jsonFile.getInt("paddingValue") & 0xFF);
            }
            if (jsonFile.has("flowControlTimeout")) {
                can_flowControlTimeout = jsonFile.getInt("flowControlTimeout");
            }
            if (jsonFile.has("sendWithoutProtocol")) {
                can_sendNoProtocol = jsonFile.getBoolean("sendWithoutProtocol");
            }
        }
    }

}
