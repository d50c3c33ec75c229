package com.solrivia.app.playback.engine

import android.app.Application
import android.os.Build
import java.io.File
import java.util.concurrent.CancellationException
import org.videolan.libvlc.LibVLC

/**
 * Owns the one shared [LibVLC] instance for the whole process.
 *
 * [available] is false where the ABI or the packaged native libraries rule libvlc out.
 *
 * Thread-safe.
 */
class VlcRuntime(private val app: Application) {

    /**
     * Computed once at construction; a library added later is not picked up.
     */
    val available: Boolean = VlcAvailability.supported(
        Build.SUPPORTED_ABIS.toList(),
        // When native libraries are extracted, libvlc.so must be present in the
        // native library directory.
        (app.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_EXTRACT_NATIVE_LIBS) == 0 ||
            File(app.applicationInfo.nativeLibraryDir, "libvlc.so").exists(),
    )

    /**
     * Read and written only inside the synchronized libVlcOrNull. It is cached after the first
     * success.
     */
    private var libVlc: LibVLC? = null
    // Latches once libvlc fails to come up or a caller marks the runtime broken.
    @Volatile var broken = false
        private set

    /**
     * Does not start libvlc, so it can be true before libVlcOrNull has ever failed.
     */
    val usable: Boolean get() = available && !broken

    /** Callers treat the runtime as unusable from here on. */
    fun markBroken() { broken = true }

    /** null when [available] is false, the runtime is broken, or libvlc failed to come up. */
    @Synchronized
    fun libVlcOrNull(): LibVLC? {
        // Checking broken first means a failed start is never retried.
        if (broken || !available) return null
        libVlc?.let { return it }
        return runCatching {
            // Dependencies load first; any failure latches [broken] instead of crashing.
            System.loadLibrary("c++_shared")
            System.loadLibrary("vlc")
            System.loadLibrary("vlcjni")
            LibVLC(app, libVlcOptions(false)).also { it.setUserAgent("SolriVia", "Lavf53.32.100") }
        }.onFailure {
            // Cancellation is rethrown rather than latching the flag.
            if (it is CancellationException) throw it
            // Never cleared. Every later call returns null and usable stays false.
            broken = true
        }.getOrNull().also { libVlc = it }
    }

    companion object {
        /**
         * Options for the shared libvlc instance.
         *
         * `--stats` enables libvlc's media statistics; [debug] adds verbose logging.
         */
        fun libVlcOptions(debug: Boolean): ArrayList<String> = arrayListOf(
            "--no-video-title-show", "--audio-time-stretch",
            // Decoder skipping is set explicitly.
            "--avcodec-skiploopfilter=1",
            "--avcodec-skip-frame=0",
            "--avcodec-skip-idct=0",
            "--stats",
        ).also { if (debug) it.add("-vv") }
    }
}
