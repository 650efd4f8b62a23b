/*
 * One protocol type with the requests it sends, in list order.
 */
package com.pelretro.vinreader.odo

data class OdoProtocol(
    val type: String,
    val requests: List<OdoRequest>
)
