package com.solrivia.app.data.signin

import kotlinx.serialization.Serializable
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Built-in sign-in options.
 *
 *  - [xtreamUrls]: up to [MAX_XTREAM_URLS] Xtream panel URLs.
 *  - [cloudtvService]: a Cloud-TV service id, or empty when not offered.
 */
@Serializable
data class SignInConfig(
    val xtreamUrls: List<String> = emptyList(),
    val cloudtvService: String = "",
) {
    val offersXtream: Boolean get() = xtreamUrls.isNotEmpty()
    val offersCloudTv: Boolean get() = cloudtvService.isNotEmpty()

    companion object {
        /** How many Xtream URLs one config may carry. */
        const val MAX_XTREAM_URLS = 5
        private const val MAX_URL_CHARS = 255
        private const val MAX_SERVICE_CHARS = 64

        /**
         * Trims, validates, dedupes and bounds the entries of [raw]. Invalid URLs are dropped and
         * an invalid service id becomes empty; returns null when nothing usable remains.
         *
         * URLs with user info, a query or a fragment are refused.
         */
        fun usable(raw: SignInConfig): SignInConfig? {
            val urls = raw.xtreamUrls.asSequence()
                .mapNotNull(::panelUrl)
                .distinct()
                .take(MAX_XTREAM_URLS)
                .toList()
            val service = raw.cloudtvService.trim()
                .takeIf(::isServiceId).orEmpty()
            // An invalid service id alone does not reject the config; only having neither option
            // does.
            return SignInConfig(xtreamUrls = urls, cloudtvService = service)
                .takeIf { it.offersXtream || it.offersCloudTv }
        }

        private fun panelUrl(candidate: String): String? {
            val value = candidate.trim()
            // The limit applies to the trimmed input, not the normalized result.
            if (value.isEmpty() || value.length > MAX_URL_CHARS) return null
            val url = value.toHttpUrlOrNull() ?: return null
            if (url.host.isEmpty()) return null
            if (url.username.isNotEmpty() || url.password.isNotEmpty()
                || url.query != null || url.fragment != null
            ) return null
            // Trailing slashes are stripped, so a panel root is kept without its final slash.
            return url.toString().trimEnd('/')
        }

        // Printable ASCII without spaces or quote/markup characters.
        private fun isServiceId(value: String): Boolean =
            value.length in 1..MAX_SERVICE_CHARS && value.all { it in '!'..'~' && it !in "\"'\\<>" }
    }
}
