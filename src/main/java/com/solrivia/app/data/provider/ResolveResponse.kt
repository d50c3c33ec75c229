/*
 * Decodes a portal and sig pair; missing fields become empty strings.
 */
package com.solrivia.app.data.provider

import kotlinx.serialization.Serializable

@Serializable
internal data class ResolveResponse(
    val portal: String = "",
    val sig: String = "",
)
