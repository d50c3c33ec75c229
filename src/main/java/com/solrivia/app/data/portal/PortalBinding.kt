package com.solrivia.app.data.portal

import java.security.MessageDigest
import kotlinx.serialization.Serializable

/**
 * The saved binding that ties this TV to a portal.
 */
@Serializable
data class PortalBinding(
    /** Portal identifier. */
    val portalId: String,
    /** Provisioning API host. */
    val portalBase: String,
    /** The per-device token. Empty when none was provisioned. */
    val deviceToken: String = "",
    /** Opaque customer reference. */
    val customerRef: String = "",
    /** Sync host, if it differs from [portalBase]. Empty = same host. */
    val syncBase: String = "",
    /** White-label branding, if any. */
    val branding: PortalBranding? = null,
    /**
     * Keys of the signed-in accounts this portal owns.
     */
    val ownedAccountKeys: List<String> = emptyList(),
    /** The refresh token; [deviceToken] is used when this is blank. */
    val refreshToken: String = "",
    /**
     * Additions the user has dismissed.
     */
    val dismissedAdditions: String = ""
) {
    /** Sync base honouring an optional separate host. */
    val effectiveSyncBase: String
        get() = if (syncBase.isBlank()) portalBase else syncBase

    /** True when the portal provisioned a device token, so this box can be a sync target. */
    val offersSync: Boolean
        get() = deviceToken.isNotBlank()

    /**
     * A whitespace-only refresh token counts as absent and falls back to the device token.
     */
    val effectiveRefreshToken: String
        get() = refreshToken.ifBlank { deviceToken }

    /**
     * Stable identifier for this exact portal binding: the first 12 bytes of a SHA-256 digest
     * over its identifying fields, as 24 hex chars. Deterministic across restarts.
     */
    val fingerprint: String
        get() {
            // Joining the fields with newlines and including the effective refresh token means a
            // token rotation yields a new fingerprint.
            val raw = listOf(portalId, portalBase, customerRef, effectiveRefreshToken).joinToString("\n")
            val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
            // Byte formatting wraps negatives, so -1 becomes "ff" and every byte gives two chars:
            // 12 bytes make 24 hex chars.
            return digest.take(12).joinToString("") { "%02x".format(it) }
        }

    companion object {
        /** The namespaced account key for an Emby user id. */
        fun embyKey(userId: String): String = "emby|$userId"

        /**
         * Matches keys built by embyKey, since the "emby|" prefix is shared.
         */
        fun isEmbyKey(key: String): Boolean = key.startsWith("emby|")
    }
}
