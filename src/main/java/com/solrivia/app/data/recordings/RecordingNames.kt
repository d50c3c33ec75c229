package com.solrivia.app.data.recordings

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * The on-disk naming convention:
 *
 *     "<YYYY-MM-DD HH-mm> <channel> - <title>.<ext>"
 *
 * With the date up front a folder sorts chronologically by name.
 */
object RecordingNames {

    private const val MAX_BASE_BYTES = 200

    /** Media container extensions a reserved name is checked against. */
    private val MEDIA_EXTS = listOf("", "")

    /**
     * Reject a name that could point outside a single base file: a path (`/` or
     * `\`), blank, `.`/`..`, or control chars.
     */
    fun isSafe(name: String): Boolean {
        if (name.isBlank() || name == "." || name == "..") return false
        for (ch in name) {
            if (ch == '/' || ch == '\\' || ch.code < 0x20) return false
        }
        return true
    }

    /** Throws if [name] is unsafe. Call before storing/joining a folder-bound name. */
    @Throws(IOException::class)
    fun requireSafe(name: String): String {
        if (!isSafe(name)) throw IOException("Refusing an unsafe file name")
        return name
    }

    /** Replace two pattern matches with spaces, trim, cap at 60 code points.
     *  Code-point-safe (never splits a surrogate pair). */
    fun sanitize(s: String): String =
        s.replace(Regex(""), " ")
            .replace(Regex(""), " ")
            .trim()
            .let { it.substring(0, it.offsetByCodePoints(0, minOf(60, it.codePointCount(0, it.length)))).trimEnd(*charArrayOf()) }

    /**
     * The shared stem: `"<YYYY-MM-DD HH-mm> <channel> - <title>"` (no extension).
     * Title is omitted when blank or equal to the channel ignoring case.
     * Byte-capped UTF-8-safely, shortening the title before the channel.
     *
     * [startedAt] is epoch millis.
     */
    fun baseName(channelName: String, title: String, startedAt: Long): String {
        val date = SimpleDateFormat("yyyy-MM-dd HH-mm", Locale.US).format(Date(startedAt))
        var ch = sanitize(channelName)
        var t = sanitize(title)
        if (t.isBlank() || t.equals(ch, ignoreCase = true)) t = ""
        val fixed = date.length + 4 // date + " " + " - "
        val total = fixed + ch.utf8Len() + t.utf8Len()
        if (total > MAX_BASE_BYTES && t.isNotEmpty()) {
            t = trimUtf8(t, (t.utf8Len() - (total - MAX_BASE_BYTES)).coerceAtLeast(0))
        }
        val finalTotal = fixed + ch.utf8Len() + t.utf8Len()
        if (finalTotal > MAX_BASE_BYTES) {
            ch = trimUtf8(ch, (ch.utf8Len() - (finalTotal - MAX_BASE_BYTES)).coerceAtLeast(0))
        }
        return buildString {
            append(date)
            if (ch.isNotBlank()) append(' ').append(ch)
            if (t.isNotBlank()) append(" - ").append(t)
        }
    }

    private fun String.utf8Len(): Int = this.toByteArray(Charsets.UTF_8).size

    /** Trim [s] to at most [maxBytes] UTF-8 bytes without splitting a surrogate
     *  pair. */
    fun trimUtf8(s: String, maxBytes: Int): String {
        var bytes = 0
        var i = 0
        while (i < s.length) {
            val cp = s.codePointAt(i)
            val len = Character.charCount(cp)
            val cpBytes = when {
                cp < 0x80 -> 1
                cp < 0x800 -> 2
                cp < 0x10000 -> 3
                else -> 4
            }
            if (bytes + cpBytes > maxBytes) break
            bytes += cpBytes; i += len
        }
        return s.substring(0, i).trimEnd(*charArrayOf())
    }

    /**
     * Reserve a free base name: claim `<base>.json`, and skip the name if a media
     * file with the same base exists too. On a collision append ` (2)`, ` (3)` …
     * then a short UUID suffix. When free, both `<base>.json` and `<base>.<ext>`
     * are claimed atomically so the returned name is actually free.
     */
    @Throws(IOException::class)
    fun reserve(storage: RecordingStorage, channelName: String, title: String, startedAt: Long, ext: String): String {
        val base = baseName(channelName, title, startedAt)
        val candidates = sequence {
            yield(base)
            for (i in 2..99) yield("$base ($i)")
            yield("$base ${UUID.randomUUID().toString().take(8)}")
        }
        for (cand in candidates) {
            // Claim the .json FIRST (atomic; exists only on a reserved name) — this is
            // the per-name mutex.
            if (!storage.createExclusive("$cand.json")) continue
            // If a media file with this base already exists, skip the name.
            val mediaTaken = MEDIA_EXTS.any { it != ext && storage.exists("$cand.$it") }
            if (mediaTaken) { runCatching { storage.delete("$cand.json") }; continue }
            // Atomically claim `<cand>.<ext>`. If it's raced, back ours out and try
            // the next candidate.
            if (storage.createExclusive("$cand.$ext")) return cand
            runCatching { storage.delete("$cand.json") }
        }
        throw IOException("Couldn't create a recording file on ${storage.label}")
    }
}
