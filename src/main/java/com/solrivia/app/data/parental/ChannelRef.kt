package com.solrivia.app.data.parental

import kotlinx.serialization.Serializable

/**
 * Addresses a single hidden item by its `stream_id`, scoped to an account key.
 */
@Serializable
data class ChannelRef(val accountKey: String, val streamId: Int)
