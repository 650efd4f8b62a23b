/*
 * Describes a value within a response: accepted lengths, byte offset and length, parsing type,
 * multiplier.
 */
package com.pelretro.vinreader.odo

data class OdoResponse(
    var subname: String? = null,
    val validResponseLen: Int? = null,
    val validResponseLenArr: ArrayList<Int>? = null,
    val byteOffset: Int,
    val byteLen: Int,
    val parsingType: String? = null,
    val multiply: Float? = null
)
