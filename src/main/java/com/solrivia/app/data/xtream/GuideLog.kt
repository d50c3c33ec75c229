package com.solrivia.app.data.xtream

import android.util.Log
import java.util.Locale

/**
 * Lightweight guide/EPG log, visible in `adb logcat -s TtvGuide`.
 *
 * All calls are guarded: a log line must never take the caller down with it.
 */
object GuideLog {
    const val TAG = "TtvGuide"

    fun i(msg: String) {
        // Any exception from Log is swallowed and the message dropped.
        runCatching { Log.i(TAG, msg) }
    }

    fun w(msg: String) {
        runCatching { Log.w(TAG, msg) }
    }

    /** Bytes → MiB with one decimal. */
    fun mib(bytes: Long): String = String.format(Locale.US, "%.1f MiB", bytes / (1024.0 * 1024.0))
}
