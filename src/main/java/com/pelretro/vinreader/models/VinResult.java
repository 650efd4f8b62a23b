/*
 * Persists one per-ECU outcome of a VIN session through SugarRecord, and each constructor except
 * the empty one saves the row at once. One constructor stores an odometer reading with no VIN, the
 * other a VIN with its type; canId is kept as text.
 */
package com.pelretro.vinreader.models;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

/**
 * VIN session results per ECU
 */

public class VinResult extends SugarRecord {

    /**
     * Stays -1 for VIN results.
     */
    public double odoValue = -1;
    public String odoName;

    public String ecuName;
    public String vin;
    public StolenInfo stolenInfo;
    public String vinType;
    public String canId;
    /**
     * Links the row to its session; VinSession queries rows by this column.
     */
    private VinSession vinSession;
    /**
     * Not persisted.
     */
    @Ignore
    public boolean stolenInfoIsRequested;

    public VinResult() {

    }

    VinResult(String ecuName, VinSession session, String canId, String odoName, double odo) {
        this.ecuName = ecuName;
        this.stolenInfo = null;
        this.canId = canId;
        this.vinSession = session;
        this.odoName = odoName;
        this.odoValue = odo;
        this.save();
    }

    VinResult(String ecuName, String vin, VinSession session, String vinType, String canId) {
        this.ecuName = ecuName;
        this.vin = vin;
        this.stolenInfo = null;
        this.vinType = vinType;
        this.canId = canId;
        this.vinSession = session;
        this.save();
    }

    @Override
    public String toString() {
        return "ecuName: " + ecuName + ", vin: " + vin + ", vinType: " + vinType + ", odo: " + odoValue + ", odoName: " + odoName;
    }
}
