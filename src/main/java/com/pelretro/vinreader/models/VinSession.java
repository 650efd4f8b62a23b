/*
 * Persists one VIN-reading session with SugarRecord and reaches its results by querying VinResult
 * rows on the session ID. createVinResult saves a new result, raises numVins and remembers the
 * result as lastVinResult, which the append and size helpers then use. checkStolen looks up each
 * 17-character VIN once per session object, caching answers in memory and copying them onto every
 * stored result with that VIN. setCompleted replaces numVins with the stored result count.
 */
package com.pelretro.vinreader.models;

import android.os.Build;

import com.pelretro.common.util.Constants;
import com.pelretro.common.util.UtilsKt;
import com.pelretro.vinreader.Application;
import com.pelretro.vinreader.managers.StolenManager;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Session for VIN reader
 */

public class VinSession extends SugarRecord {

    public String carBrand;
    public String carModel;
    public Date date;
    public String logfile;
    /**
     * Only setCompleted or the full constructor can set this to true.
     */
    private boolean isCompleted;
    public long numVins;
    public String carYear;
    public String carEngine;
    public String notes;

    @Ignore
    public boolean isSelected = false;
    /**
     * Not persisted and null until createVinResult runs on this instance, so a session loaded from
     * the database starts without it.
     */
    @Ignore
    public VinResult lastVinResult;

    /**
     * In-memory stolen-check cache keyed by VIN; a null value means the lookup has started but has
     * no answer yet.
     */
    @Ignore
    private final HashMap<String, StolenInfo> stolenInfoPerVin = new HashMap<>();

    public VinSession() { }

    /**
     * Saves immediately so the session has an ID before results reference it.
     */
    public VinSession(String carBrand) {
        this.carBrand = carBrand;
        this.isCompleted = false;
        this.date = new Date();
        this.logfile = "";
        this.numVins = 0;
        this.save();
    }

    public VinSession(String carBrand, Date date, long numVins, String logfile, boolean isCompleted, String carModel, String carYear, String carEngine, String notes) {
        this.carBrand = carBrand;
        this.date = date;
        this.numVins = numVins;
        this.logfile = logfile;
        this.isCompleted = isCompleted;
        this.carModel = carModel;
        this.carYear = carYear;
        this.carEngine = carEngine;
        this.notes = notes;
        this.save();
    }

    public void setCompleted() {
        this.isCompleted = true;
        try {
            // Counts every result row of the session, odometer rows included, so two VIN rows and
            // one odometer row give 3; if the count fails, numVins keeps its old value.
            this.numVins = VinResult.count(VinResult.class, "VIN_SESSION = ?", new String[]{getId()+""});
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.save();
    }

    /**
     * Caches the answer and writes it to every saved result of this session with that VIN; if the
     * query fails, the list stays empty and only the cache is updated.
     */
    private void updateVinResultsWithStolenInfo(String vin, StolenInfo info) {
        stolenInfoPerVin.put(vin, info);
        List<VinResult> results = new ArrayList<>();
        try {
            results = VinResult.find(VinResult.class, "VIN_SESSION = ? AND VIN = ?", new String[]{getId() + "", vin});
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (VinResult result : results) {
            result.stolenInfo = info;
            result.save();
        }
    }

    /**
     * Returns silently unless the VIN has 17 characters and passes stringIsNotAllFFor00.
     */
    public void checkStolen(VinResult result, StolenManager.StolenInfoCallback callback) {
        if (result == null)
            return;
        if (result.vin == null)
            return;

        if (result.vin.length() != 17)
            return;

        if (!UtilsKt.Companion.stringIsNotAllFFor00(result.vin))
            return;

        // A cached answer is applied and saved at once; a pending null entry does nothing, so a
        // second call during a lookup neither starts another request nor gets a callback.
        if (stolenInfoPerVin.containsKey(result.vin)) {
            StolenInfo info = stolenInfoPerVin.get(result.vin);
            if (info != null) {
                result.stolenInfo = info;
                result.save();
                if (callback != null)
                    callback.finished(info);
            }
        } else {
            // The Europe preference defaults to "true", and the Africa preference defaults to
            // whatever the Europe one resolved to.
            String check_vin_online = UtilsKt.Companion.getPrefs(Application.getInstance(), Constants.PREFS_CHECK_VIN_ONLINE_EUROPE, "true");
            boolean checkOnline = Boolean.parseBoolean(check_vin_online);
            // allow exposing separate option to check Africa only
            check_vin_online = UtilsKt.Companion.getPrefs(Application.getInstance(), Constants.PREFS_CHECK_VIN_ONLINE_AFRICA, String.valueOf(checkOnline));
            boolean checkOnlineAfrica = Boolean.parseBoolean(check_vin_online);
            // Marks the VIN pending before the asynchronous call, so repeat calls take the cached
            // branch.
            stolenInfoPerVin.put(result.vin, null);
            StolenManager.sharedManager().checkVin(result.vin, checkOnline, checkOnlineAfrica, new StolenManager.StolenInfoCallback() {
                @Override
                public void finished(StolenInfo info) {
                    // Sets the field on this object, while updateVinResultsWithStolenInfo saves
                    // the answer to the stored rows.
                    result.stolenInfo = info;
                    stolenInfoPerVin.put(result.vin, info);
                    updateVinResultsWithStolenInfo(result.vin, info);
                    if (callback != null)
                        callback.finished(info);
                }

                @Override
                public void error(IOException e) {
                    if (callback != null)
                        callback.error(e);
                }
            });
        }
    }

    /**
     * Groups results by ECU name; each group keeps the canId order that vinResults returns.
     */
    public HashMap<String, ArrayList<VinResult>> vinResultsGrouped() {
        HashMap<String, ArrayList<VinResult>> grouped = new HashMap<>();
        List<VinResult> list = vinResults();
        for (int i = 0; i < list.size(); i++) {
            VinResult result = list.get(i);
            if (!grouped.containsKey(result.ecuName)) {
                ArrayList<VinResult> array = new ArrayList<>();
                grouped.put(result.ecuName, array);
            }
            ArrayList<VinResult> group = grouped.get(result.ecuName);
            group.add(result);
            grouped.put(result.ecuName, group);
        }
        return grouped;
    }

    public List<VinResult> vinResults() {
        List<VinResult> array = new ArrayList<>();
        try {
            // canId values are compared as strings, so decimal IDs sort by text, e.g. "2024"
            // before "992"; a failed query returns an empty list.
            array = VinResult.find(VinResult.class, "VIN_SESSION = ?", new String[]{getId()+""});
            // Both branches give the same order; Comparator.comparing needs API level 24 (N).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Collections.sort(array, Comparator.comparing(c -> c.canId));
            } else {
                Collections.sort(array, (o1, o2) -> o1.canId.compareTo(o2.canId));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return array;
    }

    public VinResult createVinResult(BigInteger canId, String ecuName, String odoName, double odo) {
        // canId is stored as its decimal text, so 0x7E8 becomes "2024".
        lastVinResult = new VinResult(ecuName, this, String.valueOf(canId), odoName, odo);
        // The session is saved again so the raised count persists.
        numVins++;
        this.save();
        return lastVinResult;
    }

    public VinResult createVinResult(BigInteger canId, String ecuName, String vin, String vinType) {
        lastVinResult = new VinResult(ecuName, vin, this, vinType, String.valueOf(canId));
        numVins++;
        this.save();
        return lastVinResult;
    }

    /**
     * Null or empty text, a missing last result and an odometer result (no VIN) are ignored.
     * Otherwise the text is appended and saved at once.
     */
    public void appendStringToLastModule(String text) {
        if (lastVinResult == null || lastVinResult.vin == null || text == null || text.isEmpty())
            return;
        lastVinResult.vin += text;
        lastVinResult.save();
    }

    /**
     * Returns "" when no result exists yet, but null when the last result is an odometer reading.
     */
    public String vinOfLastModule() {
        if (lastVinResult != null) {
            return lastVinResult.vin;
        }
        return "";
    }

    public int sizeOfTextInLastModule() {
        // An odometer result has no VIN text.
        if (lastVinResult != null && lastVinResult.vin != null) {
            return lastVinResult.vin.length();
        }
        return 0;
    }
}
