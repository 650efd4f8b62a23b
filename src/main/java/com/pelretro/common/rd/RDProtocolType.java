package com.pelretro.common.rd;

import com.pelretro.common.util.IntegerEnum;

/**
 * Protocols supported.
 */
public enum RDProtocolType implements IntegerEnum
{
    // -------------------------------------------------------------------------
    // K Line based protocols.
    // -------------------------------------------------------------------------

    // Serial messaging (ISO9141-2).
    eISO9141(0),

    // KWP2000 (ISO14230-4)
    // Nothing specified (keyword bytes are interpreted based on bit and byte errors).
    eISO14230_AUTO(1),

    // KWP2000 (ISO14230-4)
    // Source (rx) and target (tx) are sent after the length field and before data (KWP3).
    eISO14230_SRC_TGT(2),

    // KWP2000 (ISO14230-4)
    // Source and target are skipped; length and data follow in the header.
    eISO14230_NO_SRC_TGT(3),

    // OBD-II fixed over ISO14230-2 (send command codes directly and receive basic data replies).
    eSAEJ1979_ISO14230(4),

    // OBD-II fixed over ISO9141. This MUST be used only for OBD-II according to the SAE J1979
    // specifications, because it sends various modes but without the source/target bytes!
    eSAEJ1979_ISO9141(5),

    // -------------------------------------------------------------------------
    // CAN Raw
    // -------------------------------------------------------------------------

    // Raw messaging without any timing/flow/etc. control by the driver.
    // User shall manage segmentation and J1587/J1939 if needed themselves.
    eCAN_RAW(6),

    // ISO-TP (ISO15765-2). UDS on CAN.
    eISO15765(7),

    // -------------------------------------------------------------------------
    // SAE J1587/J1939/J1850
    // -------------------------------------------------------------------------

    // SAE J1939; basically the OBD counterpart on the commercial vehicle
    // segment of the auto industry. CAN with support for segmentation and flow
    // control.
    eJ1939(8),

    eJ1507(9),

    // SAE J1850 (J3054, VPW, PWM)
    eJ1850(10),

    // KWP 1281 and UART-like where the length is auto-reported with header
    eKWP1281(11),

    // Transport Layer 2.0 on top of CAN.
    eTp2(12),

    // Serial.
    eDs2(13),

    eKwp82(14),

    eEdc15x(15),
    eTp1_6(16),
    
    /**
     * Returned by fromString for any name it does not match.
     */
    unknown(99);

    private final int rawValue;
    RDProtocolType(int rawValue) { this.rawValue = rawValue; }
    public int getRawValue() {return rawValue;}

    /**
     * Matching ignores case because the input is upper-cased first, and a null argument throws.
     * Some names are aliases: "ISO14230" gives eISO14230_SRC_TGT, "ISO14229" gives eISO15765,
     * "J3054" gives eJ1850 and "ISO1281" gives eKWP1281. eDs2, eKwp82 and eEdc15x have no name
     * here and come back as unknown.
     */
    public static RDProtocolType fromString(String str){
        str = str.toUpperCase();
        switch (str) {
            case "ISO9141":
                return eISO9141;
            case "ISO14230_AUTO":
                return eISO14230_AUTO;
            case "ISO14230_SRC_TGT":
                return eISO14230_SRC_TGT;
            case "ISO14230":
                return eISO14230_SRC_TGT;
            case "ISO14230_NO_SRC_TGT":
                return eISO14230_NO_SRC_TGT;
            case "SAEJ1979_ISO14230":
                return eSAEJ1979_ISO14230;
            case "SAEJ1979_ISO9141":
                return eSAEJ1979_ISO9141;
            case "CAN_RAW":
                return eCAN_RAW;
            case "ISO15765":
            case "ISO14229":
                return eISO15765;
            case "J1939":
                return eJ1939;
            case "J1507":
                return eJ1507;
            case "J1850":
            case "J3054":
                return eJ1850;
            case "KWP1281":
            case "ISO1281":
                return eKWP1281;
            case "TP2":
                return eTp2;
            case "TP1_6":
                return eTp1_6;
            default:
                return unknown;
        }
    }

    /**
     * Bus and Transport use this test to choose between the K-Line and CAN keys. eISO14230_AUTO,
     * eJ1507, eDs2, eKwp82, eEdc15x and unknown all return false.
     */
    public boolean isKline() {
        switch (this) {
            case eISO9141:
            case eISO14230_SRC_TGT:
            case eISO14230_NO_SRC_TGT:
            case eSAEJ1979_ISO14230:
            case eSAEJ1979_ISO9141:
            case eKWP1281:
                return true;
            default:
                return false;
        }
    }
}
