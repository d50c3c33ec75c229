/*
 * Fetches one category list from the Xtream API and decodes it, closing the HTTP response body on
 * every exit, including cancellation. invoke first asks the client's API for the list body. Inside
 * a child scope, a watcher coroutine waits to be cancelled and then closes the body, while the
 * main branch reads the whole body as a string and decodes it with decodeListBufferedOrInactive.
 */
package com.solrivia.app.data.xtream

import com.solrivia.app.core.CredentialsRejectedException
import com.solrivia.app.data.accounts.XtreamAccount
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

private class FetchCategoriesBlock(
    private val client: XtreamClient,
    private val acc: XtreamAccount,
    private val action: String,
    private val scope: CoroutineScope,
) : suspend () -> List<XtCategory> {
    override suspend fun invoke(): List<XtCategory> {
        val body = client.api(acc.base).listBody(acc.username, acc.password, action, null)
        return try {
            coroutineScope {
                // Closes the body on cancellation so a blocking read is aborted.
                val input = launch(start = CoroutineStart.UNDISPATCHED) {
                    try {
                        awaitCancellation()
                    } finally {
                        runCatching { body.close() }
                    }
                }
                try {
                    val bodyString = body.string()
                    // If the scope was cancelled during the read, this throws, so text cut short
                    // by the close is never decoded.
                    coroutineContext.ensureActive()
                    client.decodeListBufferedOrInactive(bodyString, XtCategory.serializer())
                } catch (ce: XtreamAccountInactiveException) {
                    throw ce
                } catch (ce: CredentialsRejectedException) {
                    throw ce
                } catch (e: Exception) {
                    // Other failures, such as an I/O error from a body the watcher closed, surface
                    // as cancellation when the scope is cancelled.
                    coroutineContext.ensureActive()
                    throw e
                } finally {
                    // Cancelling the watcher lets coroutineScope complete, and its finally closes
                    // the body.
                    input.cancel()
                }
            }
        } finally {
            // This also closes the body when coroutineScope exits early, and runCatching absorbs
            // any error from a second close.
            runCatching { body.close() }
        }
    }
}

/** Fetches one category list through [FetchCategoriesBlock]; [json] is the client's own decoder. */
internal suspend fun XtreamClient.fetchCategoriesPage(
    scope: CoroutineScope,
    acc: XtreamAccount,
    action: String,
    @Suppress("UNUSED_PARAMETER") json: kotlinx.serialization.json.Json,
): List<XtCategory> = FetchCategoriesBlock(this, acc, action, scope).invoke()
