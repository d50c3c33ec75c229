package com.solrivia.app.data.cloudtv

import com.solrivia.app.data.xtream.EpgProgram
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Catchup-arkiv per (konto, dag) som fil pa disk.
 *
 * Filformat: MAGIC, [kanal-poster], [index], TRAILER (index-offset + MAGIC), med text i UTF.
 * Skrivs strommande till en temp-fil som sedan byts in med rename, och lases random-access
 * (en kanals block seekas utan att hela filen lases).
 */
class CloudTvCatchupStore(
    private val dir: File,
    private val accountKey: String,
) {
    private val prefix = "catchup_${accountKey}_"
    /**
     * This also matches createTempFile names, whose random part may carry a minus sign. Group 2 is
     * non-empty only for temp files.
     */
    private val ownName = Regex("^${Regex.escape(prefix)}(\\d{2}_\\d{2}_\\d{4})\\.bin(\\.-?\\d+\\.tmp)?$")

    private fun ownFiles(): List<Pair<File, MatchResult>> =
        dir.listFiles()?.mapNotNull { f -> ownName.matchEntire(f.name)?.let { f to it } }.orEmpty()

    private fun fileFor(day: String) = File(dir, prefix + day + ".bin")

    suspend fun has(day: String): Boolean = withContext(Dispatchers.IO) { fileFor(day).isFile }

    /**
     * Streamar en komplett dump till disk. `false` => skrivningen misslyckades: temp-filen
     * tas bort och inget sparas.
     */
    suspend fun save(day: String, channels: Sequence<Pair<Int, List<EpgProgram>>>): Boolean =
        withContext(Dispatchers.IO) {
            val tmp = runCatching {
                dir.mkdirs()
                File.createTempFile("${fileFor(day).name}.", ".tmp", dir)
            }.getOrNull() ?: return@withContext false
            val ok = runCatching {
                val index = ArrayList<Pair<Int, Int>>()
                DataOutputStream(BufferedOutputStream(tmp.outputStream(), 65536)).use { o ->
                    o.writeInt(MAGIC)
                    for ((id, programs) in channels) {
                        // Offsets count bytes from the file start, so the first channel is at 4,
                        // just after MAGIC. That is why readers reject offsets below 4.
                        index.add(id to o.size())
                        o.writeInt(programs.size)
                        for (p in programs) {
                            o.writeLong(p.startMs)
                            o.writeLong(p.stopMs)
                            // writeUTF fails above 65535 encoded bytes, and 8000 chars at up to 3
                            // bytes each is at most 24000 bytes, so the cap keeps every text
                            // writable.
                            o.writeUTF(p.title.take(MAX_TEXT))
                            o.writeUTF(p.description.take(MAX_TEXT))
                        }
                    }
                    val indexAt = o.size().toLong()
                    o.writeInt(index.size)
                    for ((id, off) in index) { o.writeInt(id); o.writeLong(off.toLong()) }
                    o.writeLong(indexAt)
                    o.writeInt(MAGIC)
                }
                val dest = fileFor(day)
                // If the first rename fails, dest is deleted and the rename retried. Between those
                // steps, readers find no file and get null.
                if (!tmp.renameTo(dest)) {
                    dest.delete()
                    check(tmp.renameTo(dest)) { "rename failed" }
                }
                true
            }.getOrDefault(false)
            if (!ok) tmp.delete()
            ok
        }

    /**
     * En kanals program, null nar arkivet inte finns eller ar korrupt, och en tom lista nar
     * arkivet inte innehaller kanalen. Lasningen kastar aldrig vidare: aven om filen forsvinner
     * eller gar sonder under lasningen blir resultatet null.
     */
    suspend fun loadChannel(day: String, channelId: Int): List<EpgProgram>? = withContext(Dispatchers.IO) {
        val f = fileFor(day)
        if (!f.isFile) return@withContext null
        runCatching {
        f.inputStream().use { fis ->
            val size = fis.channel.size()
            // The smallest valid file is 20 bytes: MAGIC (4), an empty index count (4), and the
            // trailer (12).
            if (size < TRAILER + 8) return@withContext null
            val idx = dataInputAt(fis, size - TRAILER)
            val indexAt = idx.readLong()
            val bookend = idx.readInt()
            // The index must start after the leading MAGIC and end before the trailer, or the file
            // counts as corrupt.
            if (bookend != MAGIC || indexAt < 4 || indexAt >= size - TRAILER) return@withContext null
            // Forsta forekomsten av kanalen i indexet vinner
            val n = run {
                val d = dataInputAt(fis, indexAt)
                val n = d.readInt()
                // These caps reject corrupt counts before looping or preallocating.
                if (n !in 0..50_000) return@withContext null
                var found = -1L
                repeat(n) {
                    val id = d.readInt()
                    val off = d.readLong()
                    if (id == channelId && found < 0) found = off
                }
                if (found < 0) return@withContext emptyList()
                found
            }
            // A channel block must lie between the leading MAGIC and the index.
            if (n < 4 || n >= indexAt) return@withContext null
            val d = dataInputAt(fis, n)
            val count = d.readInt()
            if (count !in 0..10_000) return@withContext null
            ArrayList<EpgProgram>(count).apply {
                repeat(count) {
                    add(EpgProgram(startMs = d.readLong(), stopMs = d.readLong(),
                        title = d.readUTF(), description = d.readUTF()))
                }
            }
        }
        }.getOrElse { null }
    }

    /** Random-access seek pa samma filkanal som loadChannel, utan att skapa en ny FileInputStream. */
    private fun dataInputAt(fis: FileInputStream, position: Long): DataInputStream {
        // A new buffer is made for each seek, so bytes buffered at the old position are never
        // read. Earlier wrappers are left unclosed, because closing one would close fis.
        fis.channel.position(position)
        return DataInputStream(BufferedInputStream(fis, 32768))
    }

    /** Tar bort dagar som inte finns i keep och temp-filer aldre an STALE_TMP_MS. */
    suspend fun sweep(keep: Set<String>): Unit = withContext(Dispatchers.IO) {
        runCatching {
            val staleBefore = System.currentTimeMillis() - STALE_TMP_MS
            ownFiles().forEach { (f, m) ->
                val drop = when {
                    // Temp files are judged by age, not by keep, so a save still in progress is
                    // not removed.
                    m.groupValues[2].isNotEmpty() -> f.lastModified() < staleBefore   // orfan-temp
                    else -> m.groupValues[1] !in keep                                  // utanfor horisonten
                }
                if (drop) f.delete()
            }
        }
    }

    suspend fun clear(): Unit = withContext(Dispatchers.IO) { runCatching { ownFiles().forEach { it.first.delete() } } }

    private companion object {
        const val MAGIC = 0x43544331   // "CTC1"
        const val TRAILER = 12

        /** Tak (antal tecken) for titel och beskrivning per program. */
        const val MAX_TEXT = 8_000
        const val STALE_TMP_MS = 10 * 60 * 1000L
    }
}
