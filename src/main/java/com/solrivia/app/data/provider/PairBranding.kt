package com.solrivia.app.data.provider

import kotlinx.serialization.Serializable

/** Branding details; all fields optional. */
@Serializable
data class PairBranding(
    val name: String = "",
    val logoUrl: String = "",
    val accentColorHex: String = "",
    val splashText: String = "",
    val supportUrl: String = ""
)
