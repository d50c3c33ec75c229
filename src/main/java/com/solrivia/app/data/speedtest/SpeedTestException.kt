package com.solrivia.app.data.speedtest

import java.io.IOException

/** A failed speed test measurement. */
class SpeedTestException(message: String) : IOException(message)
