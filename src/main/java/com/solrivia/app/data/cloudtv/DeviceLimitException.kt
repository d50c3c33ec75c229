package com.solrivia.app.data.cloudtv

/** Carries the device [limit] and the account's registered [devices]. */
class DeviceLimitException(
    val limit: Int,
    val devices: List<RegisteredDevice>,
    message: String,
) : IllegalStateException(message)
