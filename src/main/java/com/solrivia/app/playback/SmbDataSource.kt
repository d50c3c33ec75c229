package com.solrivia.app.playback

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSourceException
import androidx.media3.datasource.DataSpec
import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.smbj.share.File
import com.solrivia.app.data.recordings.RecordingNames
import com.solrivia.app.data.recordings.SmbSession
import com.solrivia.app.data.recordings.SmbTarget
import com.solrivia.app.data.recordings.asSmbIoException
import java.io.IOException
import java.util.EnumSet
import kotlin.math.min

/**
 * Media3 [androidx.media3.datasource.DataSource] that streams a recording from the SMB share set up in
 * [target]. Only `smb://` URLs on that host, port and share, pointing at a file directly inside the
 * configured recordings folder, are accepted.
 */
class SmbDataSource(private val target: SmbTarget) : BaseDataSource(true) {

    private var uri: Uri? = null
    private var session: SmbSession? = null
    private var file: File? = null

    /**
     * position is the file offset of the next byte handed out; remaining counts bytes left in the
     * requested range, not in the file.
     */
    private var position = 0L
    private var remaining = 0L
    /**
     * Gates transferEnded, so a close after a failed open reports no transfer end.
     */
    private var opened = false

    // Read-ahead: one chunk serves many small reads.
    private val chunk = ByteArray(READ_AHEAD)
    /**
     * chunkPos..chunkLen is the unread part of the buffer; when they are equal the buffer is empty
     * and read refills it.
     */
    private var chunkPos = 0
    private var chunkLen = 0

    override fun open(dataSpec: DataSpec): Long {
        val uri = dataSpec.uri
        this.uri = uri
        transferInitializing(dataSpec)
        val parts = uri.pathSegments
        if (!"smb".equals(uri.scheme, ignoreCase = true) || parts.size < 2) {
            throw IOException("Not a recording URL")
        }
        // Uri.port is negative when absent, so the default SMB port 445 is used.
        val port = if (uri.port > 0) uri.port else 445
        // Brackets are removed and case is ignored before the host is compared with target.host.
        if (!uri.host.orEmpty().removePrefix("[").removeSuffix("]").equals(target.host, ignoreCase = true) ||
            port != target.port || !parts[0].equals(target.share, ignoreCase = true)
        ) {
            throw IOException("This recording is on a different share than the one set up in Settings")
        }
        // For example, folder "TV\Recordings" gives [TV, Recordings], so
        // /share/TV/Recordings/show.ts gives rest of size 3 and passes; a deeper path fails the
        // size check.
        val folders = target.folder.split('\\').filter { it.isNotBlank() }
        val rest = parts.drop(1)
        if (rest.size != folders.size + 1 ||
            !rest.dropLast(1).zip(folders).all { (seg, f) -> seg.equals(f, ignoreCase = true) }
        ) {
            throw IOException("This recording is outside the recordings folder set up in Settings")
        }
        val name = try {
            RecordingNames.requireSafe(rest.last())
        } catch (e: IOException) {
            throw IOException("Not a recording file name")
        }
        // session and file are stored as soon as they are obtained, so closeQuietly in the catch
        // releases whatever was opened.
        try {
            val active = SmbSession.open(target, TIMEOUT_SEC)
            session = active
            val handle = active.share.openFile(
                active.pathOf(name),
                EnumSet.of(AccessMask.GENERIC_READ),
                null,
                SMB2ShareAccess.ALL,
                SMB2CreateDisposition.FILE_OPEN,
                null,
            )
            file = handle
            val size = active.sizeOf(handle)
            // A position equal to size is allowed; remaining is then 0 and the first read reports
            // end of input.
            if (dataSpec.position > size) throw DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE)
            position = dataSpec.position
            // For example, size 1000, position 400 and length 1000 give remaining 600, and an
            // unset length also gives 600.
            remaining = if (dataSpec.length != C.LENGTH_UNSET.toLong()) minOf(dataSpec.length, size - position) else size - position
        } catch (e: Throwable) {
            closeQuietly()
            // A DataSourceException is rethrown unchanged; any other failure is mapped through
            // asSmbIoException.
            throw e as? DataSourceException ?: e.asSmbIoException(target)
        }
        // Clears the buffer so that no bytes from an earlier open are served.
        chunkPos = 0
        chunkLen = 0
        opened = true
        transferStarted(dataSpec)
        return remaining
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (remaining == 0L) return C.RESULT_END_OF_INPUT
        if (chunkPos == chunkLen) {
            if (session == null) throw IOException("not opened")
            if (file == null) throw IOException("not opened")
            // The request is capped by remaining, the 1 MiB buffer and the session's maxReadSize.
            // For example, 300 KiB remaining with a maxReadSize of 64 KiB reads 65536 bytes.
            val want = minOf(remaining, minOf(chunk.size.toLong(), session!!.maxReadSize.toLong())).toInt()
            val read = try {
                // The buffer is empty here, so position is exactly the file offset right after the
                // last chunk.
                file!!.read(chunk, position, 0, want)
            } catch (e: Throwable) {
                throw e.asSmbIoException(target)
            }
            if (read <= 0) {
                // Nothing more could be read: end the stream.
                remaining = 0
                return C.RESULT_END_OF_INPUT
            }
            chunkPos = 0
            chunkLen = read
        }
        // A call returns at most what is left in the buffer, so it may return fewer bytes than
        // length.
        val n = min(length, chunkLen - chunkPos)
        System.arraycopy(chunk, chunkPos, buffer, offset, n)
        chunkPos += n
        position += n
        remaining -= n
        bytesTransferred(n)
        return n
    }

    override fun getUri(): Uri? = uri

    override fun close() {
        try {
            closeQuietly()
        } finally {
            if (opened) {
                opened = false
                transferEnded()
            }
            uri = null
        }
    }

    private fun closeQuietly() {
        // Failures are ignored so that the session is still closed.
        runCatching { file?.close() }
        file = null
        runCatching { session?.close() }
        session = null
    }

    private companion object {
        const val READ_AHEAD = 1024 * 1024
        const val TIMEOUT_SEC = 20L
    }
}
