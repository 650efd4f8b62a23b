package com.pelretro.common.managers;

import android.content.Context;
import android.content.res.Resources;

import com.pelretro.common.models.CarBrand;
import com.pelretro.common.models.VinCommand;
import com.pelretro.common.util.VinReaderUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the brand's main JSON file. Each key of that file is a sequence
 * (a category of modules) holding an array of module commands for reading the VIN.
 */
public class VinCommandManager {
    private static final String TAG = "VinCommandManager";
    private final Context mContext;
    public final CarBrand mCarBrand;
    private final JSONObject mMainJsonObj;
    /**
     * Set by getCommandsForSequence and read by getNextSequenceName, so a sequence must be loaded
     * first.
     */
    public String currentSequenceName = "";
    public VinCommandManager(CarBrand carBrand, Context context) throws IOException, JSONException {
        mContext = context;
        mCarBrand = carBrand;
        String pathOfMainJSON = carBrand.getMainJSONLocation();
        mMainJsonObj = VinReaderUtils.loadJsonFromAssets(context, pathOfMainJSON);
    }

    /**
     * Get all VIN commands for the requested sequence,
     * falling back to the brand's initial sequence when none is given
     */
    public ArrayList<VinCommand> getCommandsForSequence(String sequence) {
        if (sequence == null)
            sequence = mCarBrand.initialSequence;
        // Recorded even when the key is absent from the file, in which case getNextSequenceName
        // throws.
        currentSequenceName = sequence;
        ArrayList<VinCommand> out = new ArrayList<>();
        // Starts empty so a missing key gives an empty list instead of an exception.
        JSONArray commands = new JSONArray();
        try {
            commands = mMainJsonObj.getJSONArray(sequence);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A command that fails to build is skipped, so the list can be shorter than the JSON
        // array.
        for (int k = 0; k < commands.length(); k++) {
            try {
                JSONObject obj = commands.getJSONObject(k);
                final VinCommand vinCmd = new VinCommand(mCarBrand, obj, mContext);
                out.add(vinCmd);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return out;
    }

    /**
     * Returns the sequence that follows the current one in the main JSON file
     */
    public String getNextSequenceName() throws Resources.NotFoundException {
        // The successor depends on the key iteration order of the main JSON object.
        Iterator<String> it = mMainJsonObj.keys();
        String nextSequence;
        while (it.hasNext()) {
            nextSequence = it.next();
            if (nextSequence.equals(currentSequenceName)) {
                // The last sequence has no successor and throws, as an unknown current name does.
                if (it.hasNext()) {
                    return it.next();
                }else{
                    throw new Resources.NotFoundException();
                }
            }
        }

        throw new Resources.NotFoundException();
    }

    /**
     * Iterate over the sequence to find the command whose configuration file
     * starts with the module name (the part before '#')
     */
    public VinCommand searchForModuleInSequence(String module, String sequence) throws Exception {
        // Only the text before the first '#' counts and matching ignores case, e.g. "Engine#2"
        // matches file "engine_x.json".
        final String jsonFileNameKey = module.split("#")[0].toLowerCase();
        JSONArray seqArray = mMainJsonObj.getJSONArray(sequence);
        // Each entry is fully built, asset loading included, until the first prefix match, which
        // wins.
        for (int i = 0; i < seqArray.length(); i++) {
            JSONObject obj = seqArray.getJSONObject(i);
            final VinCommand vinCmd = new VinCommand(mCarBrand, obj, mContext);
            String currConFile = vinCmd.configurationFile.toLowerCase();
            if (currConFile.startsWith(jsonFileNameKey)) {
                return vinCmd;
            }
        }

        throw new Resources.NotFoundException();
    }

    /**
     * Get all VIN commands (from all sequences) for current brand
     */
    public ArrayList<VinCommand> getAllCommands() {
        // Each getCommandsForSequence call overwrites currentSequenceName, leaving it at the last
        // key.
        ArrayList<VinCommand> out = new ArrayList<>();
        Iterator<String> it = mMainJsonObj.keys();
        String seq;
        while (it.hasNext()) {
            seq = it.next();
            out.addAll(getCommandsForSequence(seq));
        }

        return out;
    }

}
