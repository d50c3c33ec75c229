/*
 * Maps exceptions from the SMB library and the network stack to IOExceptions with readable
 * messages. The target supplies the host, port, share and folder named in those messages.
 */
package com.solrivia.app.data.recordings

import com.hierynomus.mserref.NtStatus
import com.hierynomus.mssmb.SMB1NotSupportedException
import com.hierynomus.mssmb2.SMBApiException
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Turns whatever smbj throws into one [IOException] whose message points at the actual problem
 * (share name, host, port, credentials). Anything else that is already an [IOException] is
 * returned as-is.
 */
internal fun Throwable.asSmbIoException(target: SmbTarget): IOException {
    // Order matters: UnknownHostException, SocketTimeoutException and ConnectException are all
    // IOException subclasses, so they must be matched before the generic IOException branch, which
    // returns them unwrapped.
    val message = when (this) {
        is SMBApiException -> when (status) {
            NtStatus.STATUS_LOGON_FAILURE ->
                "Login failed: check the username and password"
            NtStatus.STATUS_BAD_NETWORK_NAME ->
                "Share \"${target.share}\" was not found on ${target.host}"
            NtStatus.STATUS_ACCESS_DENIED ->
                "Access denied: this account can't write to the share"
            // Both not-found statuses produce the folder message, even when the missing object is
            // a file inside an existing folder.
            NtStatus.STATUS_OBJECT_NAME_NOT_FOUND,
            NtStatus.STATUS_OBJECT_PATH_NOT_FOUND ->
                "Folder \"${target.folder}\" was not found on the share"
            NtStatus.STATUS_ACCOUNT_DISABLED ->
                "That account is disabled on the server"
            NtStatus.STATUS_PASSWORD_EXPIRED ->
                "That account's password has expired"
            NtStatus.STATUS_DISK_FULL ->
                "The share is full"
            NtStatus.STATUS_SHARING_VIOLATION ->
                "The file is in use (a recording in progress, or a device that hasn't let go of it yet)"
            // Unmapped statuses fall back to the raw status name.
            else -> "SMB error ${status.name}"
        }
        is SMB1NotSupportedException ->
            "${target.host} only offers SMB1, which isn't supported (enable SMB2 or SMB3)"
        is UnknownHostException ->
            "Can't find ${target.host} on the network"
        is SocketTimeoutException ->
            "${target.host} didn't answer on port ${target.port}"
        is ConnectException ->
            "Can't connect to ${target.host}:${target.port}"
        is IOException -> return this
        else -> this.message ?: javaClass.simpleName
    }
    // Only reached for throwables that were not already IOExceptions. The original is kept as the
    // cause so its stack trace survives. A throwable with no message contributes its simple class
    // name.
    return IOException(message, this)
}
