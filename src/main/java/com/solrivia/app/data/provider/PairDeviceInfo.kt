package com.solrivia.app.data.provider

import kotlinx.serialization.Serializable

/**
 * Identifies this device to the portal in pair and refresh requests.
 * Property names are the JSON keys, so renaming one changes the request.
 */
@Serializable
data class PairDeviceInfo(
    /** The app's stable per-install id. */
    val deviceId: String,
    /** Maker and model, for the portal's device list. */
    val model: String = "",
    val appVersion: String = "",
)
