/*
 * Serializable three-string record; a field missing from decoded input takes its declared default.
 */
package com.solrivia.app.data.provider

import kotlinx.serialization.Serializable

@Serializable
data class PairSync(
    val deviceToken: String = "",
    val customerRef: String = "",
    val syncBase: String = ""
)
