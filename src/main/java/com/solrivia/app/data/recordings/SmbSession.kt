package com.solrivia.app.data.recordings

import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.mserref.NtStatus
import com.hierynomus.msfscc.FileAttributes
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2CreateOptions
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.mssmb2.SMBApiException
import com.hierynomus.security.bc.BCSecurityProvider
import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.SmbConfig
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.connection.Connection
import com.hierynomus.smbj.session.Session
import com.hierynomus.smbj.share.DiskShare
import com.hierynomus.smbj.share.File
import java.io.Closeable
import java.io.IOException
import java.util.EnumSet
import java.util.concurrent.TimeUnit

/**
 * One SMB connection to a share.
 *
 * Every [Closeable] is closed independently so an early throw can't leak the
 * connection, and close() never throws. Path components are joined with
 * backslashes (the SMB separator) and always server-relative.
 */
internal class SmbSession private constructor(
    private val client: SMBClient,
    private val connection: Connection,
    private val session: Session,
    val share: DiskShare,
    val target: SmbTarget,
) : Closeable {

    private val writerShare: Set<SMB2ShareAccess> = EnumSet.of(
        SMB2ShareAccess.FILE_SHARE_READ,
        SMB2ShareAccess.FILE_SHARE_WRITE,
    )

    /** Negotiated max single-read payload. */
    val maxReadSize: Int get() = connection.getNegotiatedProtocol().maxReadSize

    /** Negotiated max single-write payload. */
    val maxWriteSize: Int get() = connection.getNegotiatedProtocol().maxWriteSize

    /** Backslash path of [fileName] relative to the share root. */
    @Throws(IOException::class)
    fun pathOf(fileName: String): String {
        val safe = RecordingNames.requireSafe(fileName)
        return if (target.folder.isNotBlank()) "${target.folder}\\$safe" else safe
    }

    /** Create every missing folder component of the target folder. */
    fun ensureFolder() {
        if (target.folder.isBlank()) return
        val parts = target.folder.split(*charArrayOf()).filter { it.isNotBlank() }
        var acc = ""
        for (part in parts) {
            acc = if (acc.isEmpty()) part else "$acc\\$part"
            if (!share.folderExists(acc)) {
                try {
                    share.mkdir(acc)
                } catch (e: SMBApiException) {
                    // A concurrent writer may have created it between the
                    // existence check and the mkdir; that is fine.
                    if (e.status != NtStatus.STATUS_OBJECT_NAME_COLLISION || !share.folderExists(acc)) {
                        throw e
                    }
                }
            }
        }
    }

    /** Open a file for writing (created if missing); without [append] its content is truncated. */
    @Throws(IOException::class)
    fun openForWrite(fileName: String, append: Boolean): File =
        share.openFile(
            pathOf(fileName),
            EnumSet.of(AccessMask.GENERIC_WRITE, AccessMask.GENERIC_READ),
            EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL),
            writerShare,
            if (append) SMB2CreateDisposition.FILE_OPEN_IF else SMB2CreateDisposition.FILE_OVERWRITE_IF,
            EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE),
        )

    /**
     * Open [fileName] truncated (created if missing) with write and delete
     * access, sharing everything so other handles on the file stay usable.
     */
    @Throws(IOException::class)
    fun openForReplace(fileName: String): File =
        share.openFile(
            pathOf(fileName),
            EnumSet.of(AccessMask.GENERIC_WRITE, AccessMask.DELETE),
            EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL),
            SMB2ShareAccess.ALL,
            SMB2CreateDisposition.FILE_OVERWRITE_IF,
            EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE),
        )

    /** Open a brand-new file, failing if it already exists. */
    @Throws(IOException::class)
    fun openExclusive(fileName: String): File =
        share.openFile(
            pathOf(fileName),
            EnumSet.of(AccessMask.GENERIC_WRITE),
            EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL),
            writerShare,
            SMB2CreateDisposition.FILE_CREATE,
            EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE),
        )

    /** Open read-only with full share access. */
    @Throws(IOException::class)
    fun openForRead(fileName: String): File =
        share.openFile(
            pathOf(fileName),
            EnumSet.of(AccessMask.GENERIC_READ),
            null,
            SMB2ShareAccess.ALL,
            SMB2CreateDisposition.FILE_OPEN,
            null,
        )

    /** Size from handle metadata. */
    fun sizeOf(file: File): Long = file.fileInformation.standardInformation.endOfFile

    override fun close() {
        runCatching { share.close() }
        runCatching { session.close() }
        runCatching { connection.close() }
        runCatching { client.close() }
    }

    companion object {
        /**
         * Connect + authenticate + tree-connect with [timeoutSec] as request
         * and socket timeout. Failures are rethrown as SMB I/O exceptions.
         */
        @Throws(IOException::class)
        fun open(target: SmbTarget, timeoutSec: Long): SmbSession {
            val config = SmbConfig.builder()
                .withSecurityProvider(BCSecurityProvider())
                .withTimeout(timeoutSec, TimeUnit.SECONDS)
                .withSoTimeout(timeoutSec, TimeUnit.SECONDS)
                .withDfsEnabled(false)
                .build()
            val client = SMBClient(config)
            try {
                val connection = client.connect(target.host, target.port)
                val auth = if (target.username.isBlank()) {
                    AuthenticationContext.guest()
                } else {
                    AuthenticationContext(
                        target.username,
                        target.password.toCharArray(),
                        target.domain.takeIf { it.isNotBlank() },
                    )
                }
                val session = connection.authenticate(auth)
                val diskShare = session.connectShare(target.share)
                        as? DiskShare ?: throw IOException(
                    "\"${target.share}${target.host} is not a disk share"
                )
                return SmbSession(client, connection, session, diskShare, target)
            } catch (t: Throwable) {
                runCatching { client.close() }
                throw t.asSmbIoException(target)
            }
        }
    }
}
