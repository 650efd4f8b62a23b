/*
 * Holds one odometer module entry from the asset list, with bus and transport resolved after
 * loading; nested modules let one entry group several.
 */
package com.pelretro.vinreader.odo

import com.pelretro.common.models.Bus
import com.pelretro.common.models.Transport
import com.pelretro.common.util.MLog

data class OdoModule(
	var name: String?,
	val client: String?,
	val canTx: String?,
	val canRx: String?,
	var protocols: ArrayList<OdoProtocol>?,
	var bus: Bus?,
	var transport: Transport?,
	var modules: List<OdoModule>?
) {
    fun protocolRequests(protoIndex: Int): ArrayList<String> {
        val requests = ArrayList<String>()
        // Gson may leave list entries null despite the declared type
        if (protocols.isNullOrEmpty() || protocols!![protoIndex] == null) {
            MLog.w("OdoDataClass", "Requests is null or empty $protocols")
            return requests
        }
        for (request in protocols!![protoIndex].requests) {
            if (request.payload != null) {
                // Spaces are removed, so payload "22 F1 90" becomes "22F190"; null payloads are
                // skipped.
                requests.add(request.payload.replace(" ", ""))
            }
        }
        return requests
    }

	fun protocolsOrEmpty(): ArrayList<OdoProtocol> {
		return protocols ?: ArrayList()
	}
}
