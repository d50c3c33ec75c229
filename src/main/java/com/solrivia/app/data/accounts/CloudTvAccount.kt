package com.solrivia.app.data.accounts

import kotlinx.serialization.Serializable

/**
 * One CloudTV service or product bundle, distinguished by [serviceId] and
 * [productId] (see [key]).
 */
@Serializable
data class CloudTvAccount(
    val serviceId: String,
    val cdnBase: String,
    val ims: String,
    val cms: String,
    val crm: String,
    val productId: Int,
    val akamaiKey: String,
    val label: String = "",
    // Optional credentials; empty when not stored.
    val userId: String = "",
    val password: String = "",
    val webApiLocation: String = "",
    // Optional profile context; empty when not set.
    val profileId: String = "",
    val profileName: String = "",
) {
    /**
     * Only serviceId and productId feed the key, so changing label, credentials or profile keeps
     * the same key.
     */
    val key: String get() = sha16("cloudtv|$serviceId|$productId")
    /**
     * A blank or whitespace-only label falls back to "CloudTV " plus serviceId.
     */
    val displayName: String get() =
        label.ifBlank { "CloudTV $serviceId" }
}
