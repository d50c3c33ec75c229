/*
 * Wraps a CtRecording as a recordings-list row, flagged as a scheduled timer or a finished
 * recording.
 */
package com.solrivia.app.ui.live

import com.solrivia.app.data.cloudtv.CtRecording

internal data class RecItem(val rec: CtRecording, val scheduled: Boolean) : RecDisplay
