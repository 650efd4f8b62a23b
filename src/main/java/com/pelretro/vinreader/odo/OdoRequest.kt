/*
 * One request payload with its possible responses keyed by string.
 */
package com.pelretro.vinreader.odo

data class OdoRequest(
    val payload: String?,
    val responses: Map<String, OdoResponse>
)
