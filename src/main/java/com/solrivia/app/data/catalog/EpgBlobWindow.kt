package com.solrivia.app.data.catalog

import kotlinx.serialization.Serializable

/** the time window a fetched guide covers. */
@Serializable
data class EpgBlobWindow(val from: Long = 0, val to: Long = 0)
