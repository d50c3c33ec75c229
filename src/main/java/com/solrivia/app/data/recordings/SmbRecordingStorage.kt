package com.solrivia.app.data.recordings

import android.net.Uri
import com.hierynomus.mserref.NtStatus
import com.hierynomus.msfscc.FileAttributes
import com.hierynomus.msfscc.fileinformation.FileEndOfFileInformation
import com.hierynomus.mssmb2.SMBApiException
import com.hierynomus.smbj.share.File
import java.io.IOException
import java.util.UUID

/**
 * [RecordingStorage] over an SMB2/3 share described by [target].
 */
class SmbRecordingStorage(val target: SmbTarget) : RecordingStorage {

    override val mode = StorageMode.SMB
    override val label: String = target.label

    /** Opens a session with [OP_TIMEOUT_SEC], runs [block], closes. */
    private inline fun <T> withSession(block: SmbSession.() -> T): T =
        SmbSession.open(target, OP_TIMEOUT_SEC).use { session ->
            try {
                session.block()
            } catch (t: Throwable) {
                // Errors are translated inside the use block, so the session is still closed by
                // use whatever block throws.
                throw t.asSmbIoException(target)
            }
        }

    // --- RecordingStorage ---------------------------------------------------------

    override fun openSink(fileName: String, append: Boolean, truncateTo: Long): RecordingSink {
        // The session lives exactly as long as the sink.
        val session = SmbSession.open(target, WRITE_TIMEOUT_SEC)
        try {
            session.ensureFolder()
            val file = session.openForWrite(fileName, append)
            val size = if (append) session.sizeOf(file) else 0L
            // When appending, cut the file back to truncateTo if it is longer.
            val start = when {
                // Truncation happens only for 0 <= truncateTo < size. For example, size 1000 and
                // truncateTo 600 cuts to 600 and writing starts at 600. A negative or out-of-range
                // truncateTo appends at 1000 and cuts nothing.
                append && truncateTo in 0 until size -> {
                    file.setFileInformation(FileEndOfFileInformation(truncateTo))
                    truncateTo
                }
                else -> size
            }
            return SmbSink(session, file, start)
        } catch (t: Throwable) {
            // Until a sink is returned nothing else owns the session, so every failure path has to
            // close it here.
            session.close()
            throw t.asSmbIoException(target)
        }
    }

    override fun createExclusive(fileName: String): Boolean =
        withSession {
            ensureFolder()
            try {
                // The exclusive open fails with STATUS_OBJECT_NAME_COLLISION when the name already
                // exists, which becomes false. Any other status is rethrown and translated by
                // withSession.
                openExclusive(fileName).close()
                true
            } catch (e: SMBApiException) {
                if (e.status == NtStatus.STATUS_OBJECT_NAME_COLLISION) false else throw e
            }
        }

    /** Temp-then-rename: never exposes a partly written file. */
    override fun writeText(fileName: String, text: String) = withSession {
        ensureFolder()
        val bytes = text.toByteArray(Charsets.UTF_8)
        // The random suffix keeps two writers of the same fileName from sharing one temp file.
        val tmp = "$fileName.${UUID.randomUUID().toString().take(6)}.tmp"
        openForReplace(tmp).use { file ->
            var off = 0L
            while (off < bytes.size) {
                // Buffer and file both start at offset 0, so bufferOffset mirrors fileOffset. Each
                // chunk is capped at maxWriteSize.
                val n = file.write(
                    /* buffer = */ bytes,
                    /* fileOffset = */ off,
                    /* bufferOffset = */ off.toInt(),
                    /* length = */ minOf(bytes.size - off.toInt(), maxWriteSize),
                )
                // A write that reports zero bytes would otherwise loop forever.
                if (n <= 0L) throw IOException("SMB write wrote nothing")
                off += n
            }
            // Rename onto the target name, replacing any existing file.
            file.rename(pathOf(fileName), /* replaceIfExists = */ true)
        }
    }

    override fun readText(fileName: String): String? = withSession { readTextIn(fileName) }

    /** One session for the whole batch; missing files are left out of the map. */
    override fun readTexts(fileNames: List<String>): Map<String, String> = withSession {
        buildMap {
            fileNames.forEach { name -> readTextIn(name)?.let { put(name, it) } }
        }
    }

    private fun SmbSession.readTextIn(fileName: String): String? {
        if (!share.fileExists(pathOf(fileName))) return null
        return openForRead(fileName).use { file ->
            val size = minOf(sizeOf(file), MAX_TEXT_BYTES).toInt()
            val buf = ByteArray(size)
            var off = 0
            while (off < size) {
                val n = file.read(buf, off.toLong(), off, minOf(size - off, maxReadSize))
                // If the file shrank after its size was taken, the read stops early and only the
                // bytes actually read are decoded.
                if (n <= 0) break
                off += n
            }
            String(buf, 0, off, Charsets.UTF_8)
        }
    }

    override fun list(): List<StoredFile> = withSession {
        // A never-written share has no folder yet. A read must not create it as a side
        // effect.
        if (target.folder.isNotBlank() && !share.folderExists(target.folder)) return@withSession emptyList()
        val dirBit = FileAttributes.FILE_ATTRIBUTE_DIRECTORY.value
        share.list(target.folder)
            .filter { (it.fileAttributes and dirBit) == 0L }
            .map { StoredFile(it.fileName, it.endOfFile, it.lastWriteTime.toEpochMillis()) }
    }

    override fun delete(fileName: String) = withSession {
        // A missing file is not an error.
        val p = pathOf(fileName)
        if (share.fileExists(p)) share.rm(p)
    }

    override fun exists(fileName: String): Boolean = withSession { share.fileExists(pathOf(fileName)) }

    /** smb://host:port/share/folder/file, with each path segment percent-encoded. */
    override fun playbackUri(fileName: String): String {
        val b = StringBuilder("smb://")
        // An IPv6 literal host must be bracketed inside a URI authority.
        if (target.host.contains(':')) b.append('[').append(target.host).append(']')
            else b.append(target.host)
        b.append(':').append(target.port)
        b.append('/').append(Uri.encode(target.share))
        // Folder segments are backslash-separated and empty ones are dropped. For example,
        // "a\\\\b\\" becomes "/a/b".
        target.folder.split('\\').filter { it.isNotBlank() }.forEach { b.append('/').append(Uri.encode(it)) }
        b.append('/').append(Uri.encode(fileName))
        return b.toString()
    }

    // -1 when the server won't report free space.
    override fun freeBytes(): Long = withSession {
        ensureFolder()
        // Only the free-space query is allowed to fail. Folder creation errors still propagate.
        runCatching { share.shareInformation.freeSpace }.getOrDefault(-1L)
    }

    private class SmbSink(
        private val session: SmbSession,
        private val file: File,
        start: Long,
    ) : RecordingSink {

        override var position = start
            private set

        override fun write(buf: ByteArray, off: Int, len: Int) {
            var issued = 0
            while (issued < len) {
                val n = try {
                    file.write(
                        /* buffer = */ buf,
                        /* fileOffset = */ position,
                        /* bufferOffset = */ off + issued,
                        /* length = */ minOf(len - issued, session.maxWriteSize),
                    )
                } catch (t: Throwable) {
                    throw t.asSmbIoException(session.target)
                }
                if (n <= 0L) throw IOException("SMB write wrote nothing")
                position += n
                // issued counts bytes consumed from buf, and position tracks the file offset. Both
                // advance by the same n.
                issued += n.toInt()
            }
        }

        // No-op: writes go straight to the server.
        override fun flush() = Unit

        /** Set by the first close: as [java.io.Closeable] asks, a second close does nothing. */
        private var closed = false

        override fun close() {
            // RecordingManager closes the sink after each attempt and again when the recording
            // ends; without this the second close fails on the already closed share.
            if (closed) return
            closed = true
            try {
                file.close()
            } catch (t: Throwable) {
                throw t.asSmbIoException(session.target)
            } finally {
                // The session is closed after the file, whether or not that worked.
                session.close()
            }
        }
    }

    private companion object {
        private const val OP_TIMEOUT_SEC = 15L

        /** Timeout for the session that backs a sink. */
        private const val WRITE_TIMEOUT_SEC = 45L

        /** Upper bound on the bytes read by [readText]. */
        private const val MAX_TEXT_BYTES = 1L shl 20
    }
}
