package com.solrivia.app.data.cloudtv

/** One device registration on the account. */
data class RegisteredDevice(
    val uuid: String,
    val model: String,
    val type: String,
    val ip: String,
    val appVersion: String,
    val leaseLeftSec: Long,
)
