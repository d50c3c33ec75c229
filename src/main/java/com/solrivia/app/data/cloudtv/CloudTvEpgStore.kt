/*
 * Caches one day of EPG per account as a binary file in dir, named from the account key and the
 * day. save writes a magic number and the channel count, then for each channel its stream id,
 * program count and each program's start, stop, title and description. It writes to a temp file,
 * renames it over the day's file, and first deletes this account's other days. load reads the same
 * layout back and returns null when the file is missing, the magic differs, a count is out of
 * range or reading throws.
 */
package com.solrivia.app.data.cloudtv

import com.solrivia.app.data.xtream.EpgProgram

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * On-disk cache of a day's CloudTV EPG, one compact file per day and account.
 *
 * Format is a small versioned binary.
 */
class CloudTvEpgStore(private val dir: File, private val accountKey: String) {
    private fun fileFor(day: String) = File(dir, "epg_${accountKey}_$day.bin")

    suspend fun clear() = withContext(Dispatchers.IO) {
        runCatching { dir.listFiles { f -> f.name.startsWith("epg_${accountKey}_") }?.forEach { it.delete() } }
        // Returns Unit rather than the Result from runCatching.
        Unit
    }

    /** The stored day's EPG, or null if absent/corrupt. */
    suspend fun load(day: String): Map<Int, List<EpgProgram>>? = withContext(Dispatchers.IO) {
        val f = fileFor(day)
        if (!f.exists()) return@withContext null
        runCatching {
            DataInputStream(BufferedInputStream(f.inputStream())).use { inp ->
                if (inp.readInt() != MAGIC) return@use null
                val channels = inp.readInt()
                // Rejects an out-of-range count from a damaged file before it sizes the map; zero
                // channels gives an empty map, not null.
                if (channels !in 0..50_000) return@use null
                val out = HashMap<Int, List<EpgProgram>>(channels * 2)
                repeat(channels) {
                    val streamId = inp.readInt()
                    val count = inp.readInt()
                    // A short or malformed file throws here or in readUTF, and getOrNull turns
                    // that into null.
                    if (count !in 0..10_000) return@use null
                    val progs = ArrayList<EpgProgram>(count)
                    repeat(count) {
                        progs.add(EpgProgram(
                            startMs = inp.readLong(),
                            stopMs = inp.readLong(),
                            title = inp.readUTF(),
                            description = inp.readUTF(),
                        ))
                    }
                    out[streamId] = progs
                }
                out
            }
        }.getOrNull()
    }

    /** Replaces the stored day with [epg] via a temp file and rename, and evicts every other day. */
    suspend fun save(day: String, epg: Map<Int, List<EpgProgram>>) = withContext(Dispatchers.IO) {
        runCatching {
            dir.mkdirs()
            // Only the target day's name is kept, so after a save at most this day remains.
            dir.listFiles { f -> f.name.startsWith("epg_${accountKey}_") && f.name != fileFor(day).name }
                ?.forEach { it.delete() }
            val tmp = File(dir, fileFor(day).name + ".tmp")
            DataOutputStream(BufferedOutputStream(tmp.outputStream())).use { out ->
                out.writeInt(MAGIC)
                out.writeInt(epg.size)
                for ((streamId, progs) in epg) {
                    out.writeInt(streamId)
                    out.writeInt(progs.size)
                    for (p in progs) {
                        out.writeLong(p.startMs)
                        out.writeLong(p.stopMs)
                        // take limits chars, but writeUTF's limit is in encoded bytes; at up to 3
                        // bytes per char, 8000 chars stay under 24000 bytes.
                        out.writeUTF(p.title.take(MAX_TEXT))
                        out.writeUTF(p.description.take(MAX_TEXT))
                    }
                }
            }
            // The day's file is only replaced after the temp stream has been fully written and
            // closed.
            tmp.renameTo(fileFor(day))
        }
        Unit
    }

    private companion object {
        const val MAGIC = 0x43545632  // "CTV2"
        const val MAX_TEXT = 8000     // keeps each string well inside the writeUTF 64KB limit
    }
}
