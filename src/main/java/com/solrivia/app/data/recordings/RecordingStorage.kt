package com.solrivia.app.data.recordings

import java.io.IOException
import java.util.UUID

/** Storage backend for recordings. */
interface RecordingStorage {
    val mode: StorageMode

    /** Human-readable label used in messages. */
    val label: String

    @Throws(IOException::class)
    fun exists(fileName: String): Boolean

    @Throws(IOException::class)
    fun list(): List<StoredFile>

    /**
     * A null result makes readTexts leave the name out.
     */
    @Throws(IOException::class)
    fun readText(fileName: String): String?

    /** Batch read; files whose text is null are left out of the result. */
    @Throws(IOException::class)
    fun readTexts(fileNames: List<String>): Map<String, String> = fileNames.mapNotNull { fileName ->
        readText(fileName)?.let { text -> fileName to text }
    }.toMap()

    @Throws(IOException::class)
    fun writeText(fileName: String, text: String)

    /** Creates a new file. False if the name is already taken. */
    @Throws(IOException::class)
    fun createExclusive(fileName: String): Boolean

    /** Opens a sequential sink. */
    @Throws(IOException::class)
    fun openSink(fileName: String, append: Boolean, truncateTo: Long = -1): RecordingSink

    /** A playable reference: file:// or smb:// URI. */
    fun playbackUri(fileName: String): String

    /** Removes a file. */
    @Throws(IOException::class)
    fun delete(fileName: String)

    /** Free space in bytes. */
    @Throws(IOException::class)
    fun freeBytes(): Long

    /** Checks write access by creating and deleting a hidden test file. */
    @Throws(IOException::class)
    fun probeWritable() {
        // The random 8-character suffix keeps a leftover or concurrent probe from clashing; the
        // leading dot hides the file.
        val marker = ".solrivia-write-test-${UUID.randomUUID().toString().take(8)}"
        // An IOException from createExclusive propagates unchanged; only a false result gets this
        // message with label.
        if (!createExclusive(marker)) {
            throw IOException("Couldn't create a test file on $label")
        }
        // If delete throws, the marker stays behind and the exception propagates.
        delete(marker)
    }
}
