/*
 * Loads a car brand's odometer module list from a JSON asset and resolves each module's CAN
 * configuration. A module is kept only if its configuration loads. Entries with a client go
 * straight to oldParser. Entries without one but with nested modules have each child parsed
 * instead, and each child gets a copy of the parent's protocols. Results collect in odoModules,
 * which only the secondary constructor fills.
 */
package com.pelretro.vinreader.odo

import android.content.Context
import com.pelretro.common.models.Bus
import com.pelretro.common.models.CarBrand
import com.pelretro.common.models.Transport
import com.pelretro.common.util.MLog
import com.pelretro.common.util.VinReaderUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import org.json.JSONException
import org.json.JSONObject

class OdoHelper() {
	private val TAG = "OdoHelper"

	var odoModules: ArrayList<OdoModule> = ArrayList<OdoModule>()
		private set

	constructor(context: Context, carBrand: CarBrand) : this() {
		odoModules.clear()
		val folderPrefix = carBrand.folderName
		// Only the file name is lowercased, so folderName "Abc" gives path "Abc/abc_odo.bin".
		val fileName = (folderPrefix + "_odo.bin").lowercase()
		val pathName = folderPrefix + File.separator + fileName
		try {
			val jsonStr = VinReaderUtils.loadStringFromAssets(context, pathName)
			val list: ArrayList<OdoModule> = Gson().fromJson(jsonStr, object : TypeToken<ArrayList<OdoModule>>() {}.type)
			for (odoModule in list) {
				// A client takes precedence, so nested modules of an entry that also has a client
				// are ignored.
				if (odoModule.client != null) {
					oldParser(context, carBrand, odoModule)
				} else if (odoModule.modules != null && !odoModule.modules!!.isEmpty()) {
					newParser(context, carBrand, odoModule)
				}
			}
		} catch (e: Exception) {
			// A failure loading or parsing the list stops the loop, but modules added before it
			// stay in odoModules.
			MLog.e(TAG, "EXCEPTION: Unable to find/parse file: /$folderPrefix/$fileName")
			e.printStackTrace()
		}
	}

	private fun oldParser(context: Context, carBrand: CarBrand, odoModule: OdoModule) {
		try {
			val jsonCanConfig: JSONObject = VinReaderUtils.loadJsonFromAssets(context, carBrand.getJSONLocationFor(odoModule.client))
			odoModule.transport = Transport(jsonCanConfig.getJSONObject("transport"))
			// Bus needs the transport's protocol, so transport must be set first.
			odoModule.bus = Bus(jsonCanConfig.getJSONObject("bus"), odoModule.transport!!.protocol)
			try {
				// displayName is optional; without it the name from the list file is kept.
				odoModule.name = jsonCanConfig.getString("displayName")
			} catch (ignored: JSONException) { }
			// Reached only if config, transport and bus all load; any earlier exception drops this
			// module.
			odoModules.add(odoModule)
		} catch (e: Exception) {
			MLog.e(TAG, "EXCEPTION: Unable to find CONFIG file for client - $odoModule ; ${odoModule.client}")
		}
	}

	private fun newParser(context: Context, carBrand: CarBrand, odoModule: OdoModule) {
		if (odoModule.modules != null) {
			for (module in odoModule.modules!!) {
				// copy odoModule protocols for each odoModule entry in modules
				module.protocols = odoModule.protocols?.let { ArrayList(it) }
				// Each child is resolved by its own client and added on its own; the parent itself
				// is never added.
				oldParser(context, carBrand, module)
			}
		}
	}
}
