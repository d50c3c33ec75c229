/*
 * Each open creates a new delegate chosen by URI scheme, attaches every listener collected so far,
 * and stores it. read, getUri and getResponseHeaders then forward to that delegate. Before open or
 * after close, read throws IOException, getUri returns null and the headers are empty.
 */
package com.solrivia.app.playback

import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import com.solrivia.app.data.recordings.SmbTarget
import java.io.IOException

/**
 * Routes `smb://…` recordings through [SmbDataSource] and every other URL through the base factory.
 * Transfer listeners are forwarded to whichever source a request opens.
 */
internal class SchemeDataSource(
    private val base: DataSource.Factory,
    private val smbTarget: () -> SmbTarget?,
) : DataSource {

    private var delegate: DataSource? = null
    private val listeners = mutableListOf<TransferListener>()

    /**
     * Kept so each later delegate gets it too; it is also added to the current delegate, if any.
     */
    override fun addTransferListener(transferListener: TransferListener) {
        listeners += transferListener
        delegate?.addTransferListener(transferListener)
    }

    override fun open(dataSpec: DataSpec): Long {
        val source: DataSource = if ("smb".equals(dataSpec.uri.scheme, ignoreCase = true)) {
            // Read on every open, so a changed share applies from the next request.
            val target = smbTarget()
                ?: throw IOException("Set up the SMB share in Settings to play this recording")
            SmbDataSource(target)
        } else {
            base.createDataSource()
        }
        listeners.forEach(source::addTransferListener)
        // Set before open is called, so close still closes this source if its open throws.
        delegate = source
        return source.open(dataSpec)
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
        (delegate ?: throw IOException("not opened")).read(buffer, offset, length)

    override fun getUri(): Uri? = delegate?.uri

    override fun getResponseHeaders(): Map<String, List<String>> = delegate?.responseHeaders ?: emptyMap()

    override fun close() {
        delegate?.close()
        delegate = null
    }
}
