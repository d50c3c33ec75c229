package com.solrivia.app.ui.common

import com.solrivia.app.data.speedtest.SpeedResult

/** One step of a speed test: a [label] and the suspend [run] that performs it, reporting
 *  intermediate values through the given callback. */
class SpeedStep(val label: String, val run: suspend (report: (Double) -> Unit) -> SpeedResult)
