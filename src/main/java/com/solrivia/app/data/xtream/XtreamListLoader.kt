package com.solrivia.app.data.xtream

import com.solrivia.app.data.accounts.XtreamAccount
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.KSerializer

// Fetches the raw list body from the panel and parses it inside a structured coroutine scope.
// The response body is always closed afterwards, whether parsing succeeds or throws.
suspend fun <T> XtreamClient.loadList(
    acc: XtreamAccount,
    action: String,
    categoryId: String?,
    elementSerializer: KSerializer<T>,
): List<T> = api(acc.base).listBody(acc.username, acc.password, action, categoryId).let { body ->
    try {
        // The scope makes parsing finish, with any child work it starts, before the finally block
        // closes the body.
        kotlinx.coroutines.coroutineScope { readList(body, elementSerializer) }
    } finally {
        // A failing close is swallowed so it cannot replace the parse result or exception.
        runCatching { body.close() }
    }
}

/** One list request for [XtreamClient]'s paced list calls; [scope] and [json] are the caller's. */
internal suspend fun <T> XtreamClient.listPage(
    @Suppress("UNUSED_PARAMETER") scope: kotlinx.coroutines.CoroutineScope,
    acc: XtreamAccount,
    action: String,
    categoryId: String?,
    @Suppress("UNUSED_PARAMETER") json: kotlinx.serialization.json.Json,
    element: KSerializer<T>,
): List<T> = loadList(acc, action, categoryId, element)
