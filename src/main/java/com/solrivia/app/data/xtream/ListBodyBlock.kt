/*
 * Decodes a JSON list from an HTTP response body, either by reading it whole as a string or by
 * streaming it into the JSON decoder. A watcher coroutine closes the body on cancellation. The
 * main path checks the charset and leading bytes to choose between the two ways of reading.
 * readList supplies a fresh coroutineScope for each decode.
 */
package com.solrivia.app.data.xtream

import com.solrivia.app.core.CredentialsRejectedException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.decodeFromStream
import okhttp3.ResponseBody

private class ListBodyBlock<T>(
    private val body: ResponseBody,
    private val client: XtreamClient,
    private val element: KSerializer<T>,
) : suspend (CoroutineScope) -> List<T> {
    override suspend fun invoke(scope: CoroutineScope): List<T> {
        // Closes the body on cancellation so a blocking read is aborted.
        val input = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                awaitCancellation()
            } finally {
                runCatching { body.close() }
            }
        }
        try {
            val source = body.source()
            val ct = body.contentType()

            // A missing content type or charset counts as UTF-8, so text/json with no charset
            // gives true.
            val declaresUtf8 = ct?.charset()?.let { it == Charsets.UTF_8 } ?: true
            // rangeEquals only peeks at buffered bytes, so a later string read still sees the BOM.
            val hasWideBom = client.WIDE_BOMS.any { source.rangeEquals(0, it) }
            val takeBytePath = !declaresUtf8 || hasWideBom

            if (takeBytePath) {
                val bodyString = body.string()
                scope.coroutineContext.ensureActive()
                return client.decodeListBufferedOrInactive(bodyString, element)
            }

            // Drops a UTF-8 BOM and leading JSON whitespace so that the first significant byte can
            // be tested.
            if (source.rangeEquals(0, client.UTF8_BOM)) source.skip(client.UTF8_BOM.size.toLong())
            while (source.request(1)) {
                val b = source.buffer[0].toInt()
                if (b == 0x20 || b == 0x09 || b == 0x0A || b == 0x0D) {
                    source.skip(1)
                } else break
            }
            // An object body that fits in 32 KiB is decoded from a buffered string.
            val startsAsObject = source.request(1) && source.buffer[0].toInt() == '{'.code
            // request returns false when the source ends sooner, so only an object shorter than
            // 32768 bytes takes this path.
            if (startsAsObject && !source.request(32768)) {
                val bufferedString = body.string()
                scope.coroutineContext.ensureActive()
                return client.decodeListBufferedOrInactive(bufferedString, element)
            }

            // Arrays and larger objects are decoded incrementally from the stream.
            return client.json.decodeFromStream(ListSerializer(element), source.inputStream())
        } catch (ce: XtreamAccountInactiveException) {
            throw ce
        } catch (ce: CredentialsRejectedException) {
            throw ce
        } catch (e: Exception) {
            scope.coroutineContext.ensureActive()
            throw e
        } finally {
            // On every exit this cancel runs the watcher's finally, which closes the body.
            input.cancel()
        }
    }
}

/** Decodes a list body with [ListBodyBlock] in its own scope, which closes the body on cancellation. */
internal suspend fun <T> XtreamClient.readList(body: ResponseBody, element: KSerializer<T>): List<T> =
    kotlinx.coroutines.coroutineScope { ListBodyBlock(body, this@readList, element).invoke(this) }
