package com.solrivia.app.data.diag

import android.os.SystemClock
import android.util.Log

/**
 * The app's diagnostic log. Lines go to logcat, which a [DiagSession] records while a support log
 * is being captured. [d] lines and the costly health details are written only while [verbose] is
 * on, which a session switches on for its span.
 */
object DiagLog {
    @Volatile
    var verbose: Boolean = false
        private set

    /**
     * When verbose logging last changed (elapsed realtime), so measurements that started under
     * another setting can tell.
     */
    @Volatile
    var verboseSinceMs: Long = 0L
        private set

    fun setVerbose(on: Boolean) {
        if (verbose == on) return
        verbose = on
        verboseSinceMs = SystemClock.elapsedRealtime()
    }

    fun i(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun d(tag: String, message: String) {
        if (verbose) Log.d(tag, message)
    }
}
