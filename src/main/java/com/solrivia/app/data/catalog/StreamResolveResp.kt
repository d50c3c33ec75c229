/*
 * Serializable response whose url falls back to its default when decoded input omits that field.
 */
package com.solrivia.app.data.catalog

import kotlinx.serialization.Serializable

@Serializable internal data class StreamResolveResp(val url: String = "")
