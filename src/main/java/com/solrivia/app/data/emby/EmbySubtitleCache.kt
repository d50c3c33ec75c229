/*
 * Keeps a bounded folder of downloaded subtitle files, each named by a hash of server, user, item,
 * source and track index. A caller checks existing first, writes into a temporary file from part,
 * then publishes it with commit, which renames it into place and prunes old files.
 */
package com.solrivia.app.data.emby

import java.io.File
import java.io.IOException
import okio.ByteString.Companion.encodeUtf8

/**
 * Subtitle files named by the identity of the stream rather than a counter,
 * so a track that was fetched before is found again by [existing].
 */
class EmbySubtitleCache(private val dir: File, private val keep: Int = 24) {

    @Synchronized
    fun existing(key: String): File? =
        File(dir, key).takeIf { it.isFile && it.length() > 0 }?.also {
            // Touching the timestamp makes a reused file count as recent, so prune keeps it over
            // older ones.
            it.setLastModified(System.currentTimeMillis())
        }

    @Synchronized
    @Throws(IOException::class)
    fun part(key: String): File {
        dir.mkdirs()
        return File.createTempFile("$key.", ".part", dir)
    }

    @Synchronized
    @Throws(IOException::class)
    fun commit(key: String, part: File): File {
        val target = File(dir, key)
        // If the first rename fails, an existing target is deleted and the rename is retried once.
        if (!part.renameTo(target)) {
            target.delete()
            if (!part.renameTo(target)) throw IOException("Couldn't publish the subtitle file")
        }
        prune()
        return target
    }

    @Synchronized
    fun prune() {
        val files = dir.listFiles() ?: return
        // Part files untouched for over an hour count as abandoned and are deleted.
        val staleBefore = System.currentTimeMillis() - 60 * 60 * 1000L
        files.filter { it.name.endsWith(".part") && it.lastModified() < staleBefore }
            .forEach { it.delete() }
        files.filter { it.isFile && !it.name.endsWith(".part") }
            .sortedByDescending { it.lastModified() }
            .drop(keep)
            .forEach { it.delete() }
    }

    companion object {
        fun key(serverUrl: String, userId: String, itemId: String, sourceId: String, index: Int): String =
            listOf(serverUrl, userId, itemId, sourceId, index.toString())
                .joinToString("\n")
                .encodeUtf8()
                .sha256()
                .hex()
                .take(40) + ".srt"
    }
}
