@file:JvmName("XmltvFeedStreamKt")

package com.solrivia.app.data.xtream

import android.os.Process

/**
 * Runs [block] with the calling thread's priority lowered to 9, then restores
 * the previous priority. Failures to read or change the priority are ignored,
 * and the priority is left alone when the current one cannot be read.
 */
inline fun <T> atGuideParsePriority(block: () -> T): T {
    val tid = runCatching { Process.myTid() }.getOrNull()
    val saved = tid?.let { runCatching { Process.getThreadPriority(it) }.getOrNull() }
    // Lowered only when the old value was read, so it can always be put back.
    if (saved != null) runCatching { Process.setThreadPriority(9) }
    return try {
        block()
    } finally {
        // Restored even when block throws.
        if (saved != null) runCatching { Process.setThreadPriority(saved) }
    }
}
