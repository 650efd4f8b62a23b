package com.pelretro.vinreader.managers

import com.pelretro.vinreader.models.VinSession

/**
 * Every callback passes the VinSession it concerns, alongside any message or progress value.
 */
interface ScanManagerDelegate {
	// Vin Session updated
	fun vinSessionUpdated(vinSession: VinSession)

	// Reading finished
	fun readingFinished(vinSession: VinSession)

	// Status
	fun status(vinSession: VinSession, message: String)

	// Updated Progress
	fun updatedProgress(vinSession: VinSession, progress: Float, sequence: String)
}
