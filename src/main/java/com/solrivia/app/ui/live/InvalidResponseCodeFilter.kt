/*
 * Predicate that is true only for Media3 invalid-HTTP-response-code exceptions; any other value,
 * null included, gives false.
 */
package com.solrivia.app.ui.live

import androidx.media3.datasource.HttpDataSource

internal object InvalidResponseCodeFilter : (Any?) -> Boolean {
    override operator fun invoke(t: Any?): Boolean = t is HttpDataSource.InvalidResponseCodeException
}
