package com.solrivia.app.data.portal

import kotlinx.serialization.Serializable

/**
 * Branding supplied by the portal. Every field is optional; blank means
 * "not set".
 */
@Serializable
data class PortalBranding(
    val name: String = "",
    val logoUrl: String = "",
    val accentColorHex: String = "",
    val splashText: String = "",
    val supportUrl: String = "",
) {
    /** True when any of name, logo, accent colour or splash text is non-blank;
     *  the support URL alone does not count. */
    val hasAny: Boolean
        get() = name.isNotBlank() || logoUrl.isNotBlank() ||
            accentColorHex.isNotBlank() || splashText.isNotBlank()
}
