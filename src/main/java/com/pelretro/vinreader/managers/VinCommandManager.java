package com.pelretro.vinreader.managers;

import android.content.Context;
import android.content.res.Resources;

import com.pelretro.common.models.CarBrand;
import com.pelretro.common.util.VinReaderUtils;
import com.pelretro.vinreader.models.VinCommand;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
  The class who loads all commands for a given carBrand from its main JSON file.
  Each key of the JSON object is a sequence name; the objects in its array
  are converted to VinCommand objects.
 */
public class VinCommandManager {

    private static final String TAG = "VinCommandManager";
    public final CarBrand mCarBrand;
    private final JSONObject mMainJsonObj;
    private final Context mContext;
    public String currentSequenceName = "";

    /**
     * Constructor
     *
     * @param carBrand The car brand to look for when checking implemented commands
     * @param context   The context of the calling class. Necessary for reading the assets
     * @throws IOException
     * @throws JSONException
     */
    public VinCommandManager(final CarBrand carBrand,
                             final Context context) throws IOException, JSONException {
        mContext = context;
        this.mCarBrand = carBrand;
        // The JSON is read once here, and every lookup below works on this object; a missing or
        // malformed asset makes the constructor throw.
        mMainJsonObj = VinReaderUtils.loadJsonFromAssets(context, carBrand.getMainJSONLocation());
    }

    /**
     * Return all JSON commands found in the given sequence
     *
     * @param currentSeq The current sequence name
     * @return A list of {@link VinCommand}
     */
    public ArrayList<VinCommand> getCommandsForSequence(String currentSeq) {

        // Null means start at the brand's initial sequence.
        if (currentSeq == null)
            currentSeq = mCarBrand.initialSequence;
        // Recorded even if the sequence does not exist, so getNextSequenceName continues from
        // here.
        currentSequenceName = currentSeq;
        final ArrayList<VinCommand> vinCommandArrayList = new ArrayList<>();
        JSONArray jsonSequenceArray = new JSONArray();
        try {
            // An unknown sequence name leaves the empty array, so the result is an empty list
            // rather than an exception.
            jsonSequenceArray = mMainJsonObj.getJSONArray(currentSeq);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        int numberOfCommandsInSequence = jsonSequenceArray.length();
        for (int i = 0; i < numberOfCommandsInSequence; i++) {
            try {
                JSONObject jsonObject = jsonSequenceArray.getJSONObject(i);
                final VinCommand vinCommand = new VinCommand(mCarBrand, jsonObject, mContext);
                vinCommandArrayList.add(vinCommand);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return vinCommandArrayList;
    }

    /**
     * Returns the key that follows currentSequenceName in the order keys() yields them; throws
     * NotFoundException when it is the last key or not a key at all.
     */
    public String getNextSequenceName() throws Resources.NotFoundException {
        Iterator<String> currentSequenceIterator = mMainJsonObj.keys();
        while (currentSequenceIterator.hasNext()) {
            String currentSequenceName = currentSequenceIterator.next();
            if (currentSequenceName.equals(this.currentSequenceName)) {
                if (currentSequenceIterator.hasNext()) {
                    return currentSequenceIterator.next();
                }
            }
        }
        throw new Resources.NotFoundException();
    }

    /**
     * Unlike getCommandsForSequence, any JSON or build error here propagates to the caller.
     */
    public VinCommand searchForModuleInSequence(String moduleName, String currentSequenceName) throws Exception {

        // Only the text before the first '#' is matched, case-insensitively, as a prefix of
        // configurationFile, and the first match wins. Example: "ECU#2" matches "ecu_main".
        String searchModuleName = moduleName.split("#")[0].toLowerCase();
        JSONArray currentMainArray = mMainJsonObj.getJSONArray(currentSequenceName);
        int numberOfCommandsInSequence = currentMainArray.length();
        for (int i = 0; i < numberOfCommandsInSequence; i++) {
            JSONObject jsonObject = currentMainArray.getJSONObject(i);
            final VinCommand vinCommand = new VinCommand(mCarBrand, jsonObject, mContext);
            String currentParsedName = vinCommand.configurationFile.toLowerCase();
            if (currentParsedName.startsWith(searchModuleName)) return vinCommand;
        }
        throw new Resources.NotFoundException();
    }

    public ArrayList<VinCommand> getAllCommands() {

        ArrayList<VinCommand> vinCommands = new ArrayList<>();
        /*
         * JSON structure:
         * {
         *      "sequenceKey":
         *              [
         *                      vinCommand,
         *              ],
         *      "sequenceKey":
         *              []...
         * }
         */

        Iterator<String> currentSequenceIterator = mMainJsonObj.keys();
        while (currentSequenceIterator.hasNext()) {

            String currentSequenceName = currentSequenceIterator.next();
            // Each call overwrites currentSequenceName, so afterwards it holds the last key
            // visited.
            vinCommands.addAll(getCommandsForSequence(currentSequenceName));

        }

        return vinCommands;
    }
}
