/*
 * Serializable five-string record; any field missing from decoded input keeps its declared
 * default.
 */
package com.solrivia.app.data.provider

import kotlinx.serialization.Serializable

@Serializable
data class PairXtream(
    val server: String = "",
    val username: String = "",
    val password: String = "",
    val label: String = "",
    val catalogKey: String = ""
)
