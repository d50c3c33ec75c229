package com.solrivia.app.playback.engine

import android.app.Application
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.interfaces.IMedia

/**
 * Builds the <b>libvlc fontconfig cache</b> ahead of time.
 *
 * A throwaway player opens a tiny ASS subtitle script, which makes libvlc scan
 * the fonts and write its fontconfig cache. The first real subtitle then finds
 * the cache already in place.
 *
 * @param app application; supplies the data, files and cache directories.
 * @param runtime provides the shared libvlc instance.
 */
class VlcFonts(app: Application, private val runtime: VlcRuntime) {

    // The marker pairs the libvlc version with the build fingerprint, so an
    // update or a new system image rebuilds the cache.
    private val cacheDir = File(app.applicationInfo.dataDir, "app_vlc/.cache/fontconfig")
    /**
     * Kept in filesDir, apart from the script in the cache directory, which is deleted after every
     * run.
     */
    private val marker = File(app.filesDir, "vlc-fonts-ready")
    private val markerValue = "3.7.6 ${Build.FINGERPRINT}"
    private val script = File(app.cacheDir, "vlc-fonts.ass")

    /**
     * Set only through compareAndSet in warmUp and cleared when that run ends, so at most one scan
     * runs at a time.
     */
    private val warming = AtomicBoolean(false)

    /**
     * Calls must stay balanced: a count left above or below zero keeps warmUp polling once a
     * second and never scanning.
     */
    private val loadsLoading = AtomicInteger()

    /** Counts a playback load in progress; warm-up waits while any is running. */
    fun loadStarting() { loadsLoading.incrementAndGet() }
    /** Pairs with [loadStarting]. */
    fun loadEnded() { loadsLoading.decrementAndGet() }

    /**
     * Latched once both the marker and the cache are in place.
     */
    @Volatile private var known = false

    val ready: Boolean get() {
        // Once latched, no file is read again; a cache deleted later goes unnoticed by this
        // instance.
        if (known) return true
        // An unreadable marker or cache directory counts as not ready.
        val ready = isReady(runCatching { marker.readText() }.getOrNull(), markerValue, cacheDir.list())
        // Only true is latched; false is checked again on every read.
        return ready.also { if (it) known = true }
    }

    /** Call once the cache is in. A failed marker write is ignored. */
    fun markReady() {
        if (known) return
        runCatching { marker.writeText(markerValue) }
        // The marker is written even without a cache file, but ready stays false until a
        // `.cache-N` file appears.
        if (cacheBuilt(cacheDir.list())) known = true
    }

    /**
     * Builds the cache if it is not there, suspending until the warm-up
     * finishes or gives up.
     */
    suspend fun warmUp() = withContext(Dispatchers.IO) {
        while (true) {
            while (!ready) {
                // The scan only runs while no playback load is in progress.
                if (loadsLoading.get() == 0) break
                delay(1_000)
            }
            // A second caller returns at once while another warm-up runs. It does not wait for
            // that run's result.
            if (ready || !runtime.usable || !warming.compareAndSet(false, true)) return@withContext
            // A load may have started during the last wait, so the check repeats after claiming
            // the flag. If a load is running, the flag is dropped and the wait resumes.
            if (loadsLoading.get() == 0) break
            warming.set(false)
        }
        try { load() } finally { warming.set(false) }
    }

    private suspend fun load() {
        try {
            val vlc = runtime.libVlcOrNull() ?: return
            // The subtitle script the throwaway player opens.
            script.writeText(SCRIPT)
            // Only the first event decides the result; later complete calls are ignored.
            val opened = CompletableDeferred<Boolean>()
            // Completes true once a text track is selected, false on end or error.
            val p = MediaPlayer(vlc)
            p.setEventListener { event ->
                when (event.type) {
                    MediaPlayer.Event.EncounteredError,
                    MediaPlayer.Event.EndReached -> opened.complete(false)
                    MediaPlayer.Event.ESSelected ->
                        if (event.esChangedType == IMedia.Track.Type.Text && event.esChangedID >= 0)
                            opened.complete(true)
                }
            }
            try {
                // Opened through the subtitle demuxer with its only text track selected.
                val media = Media(vlc, Uri.fromFile(script))
                try {
                    media.addOption(":demux=subtitle")
                    media.addOption(":sub-track=0")
                    p.setMedia(media)
                } finally {
                    // The MediaPlayer retains the Media itself.
                    media.release()
                }
                val t0 = SystemClock.elapsedRealtime()
                p.play()
                // The listener may never fire, so the wait is bounded.
                val ok = withTimeoutOrNull(WARM_UP_MAX_MS) { opened.await() } ?: false
                val elapsed = SystemClock.elapsedRealtime() - t0
                // Only a confirmed load writes the marker.
                if (ok) markReady()
                Log.i(TAG, if (ok) "fonts loaded in ${elapsed}ms" else "fonts not confirmed after ${elapsed}ms")
            } catch (t: Throwable) {
                // The player is released on failure and cancellation alike.
                releasePlayer(p)
                throw t
            }
            // The success path releases here; the catch above covers throws.
            releasePlayer(p)
        } catch (e: CancellationException) {
            // Caught before the generic handler, so cancellation propagates and is not logged as a
            // failed warm-up.
            throw e
        } catch (t: Throwable) {
            // A failed warm-up is only logged.
            Log.w(TAG, "font warm-up failed: ${t.javaClass.simpleName}")
        }
    }

    private fun releasePlayer(player: MediaPlayer) {
        player.setEventListener(null)
        try {
            player.stop()
        } finally {
            // Released even if stop() throws.
            player.release()
        }
        // The script is written again by each load, so it is removed with the player.
        script.delete()
    }

    companion object {
        private const val TAG = "VlcFonts"

        /** Upper bound for one warm-up load. */
        const val WARM_UP_MAX_MS = 120_000L
        const val WARM_UP_DELAY_MS = 30_000L

        /**
         * Minimal ASS script with one dialogue line, enough to open a text track.
         */
        private const val SCRIPT = """[Script Info]
ScriptType: v4.00+

[V4+ Styles]
Format: Name, Fontname, Fontsize, PrimaryColour, SecondaryColour, OutlineColour, BackColour, Bold, Italic, Underline, StrikeOut, ScaleX, ScaleY, Spacing, Angle, BorderStyle, Outline, Shadow, Alignment, MarginL, MarginR, MarginV, Encoding
Style: Default,Roboto,20,&H00FFFFFF,&H000000FF,&H00000000,&H00000000,0,0,0,0,100,100,0,0,1,1,0,2,10,10,10,1

[Events]
Format: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text
Dialogue: 0,0:00:00.00,0:00:05.00,Default,,0,0,0,,.
"""

        /** Fontconfig cache files end in `.cache-N`. */
        private val CACHE_FILE = Regex("""\.cache-\d+$""")

        /** Marker equal to [key] and a scan that landed. */
        fun isReady(marker: String?, key: String, cacheNames: Array<String>?): Boolean =
            marker == key && cacheBuilt(cacheNames)

        /**
         * A missing or unreadable directory gives a null listing and counts as not built.
         */
        fun cacheBuilt(cacheNames: Array<String>?): Boolean = cacheNames?.any(CACHE_FILE::containsMatchIn) == true
    }
}
