package com.solrivia.app.data.recordings

/** A parsed, validated SMB destination: `\\host[:port]\share\folder`. */
data class SmbTarget(
    val host: String,
    val share: String,
    val folder: String = "",
    val username: String = "",
    val password: String = "",
    val domain: String = "",
    val port: Int = 445,
) {
    /** Human-readable `\\host[:port]\share\folder`. */
    val label: String get() = buildString {
        append("\\\\").append(host)
        if (port != 445) append(':').append(port)
        append('\\').append(share)
        if (folder.isNotBlank()) append('\\').append(folder)
    }

    companion object {
        /**
         * Parse the freeform host field (tolerating a pasted UNC prefix or a
         * `host:port` / `[v6]:port` form), the share, a folder that may be a
         * pasted UNC/slash path, and an optional `DOMAIN\user` / `user@domain`
         * login. Returns null when host/share can't be derived.
         */
        fun fromForm(
            host: String,
            share: String,
            folder: String,
            username: String,
            password: String,
        ): SmbTarget? {
            /** Port in [1, 65535], else null (reject out-of-range / 0). */
            fun portOf(s: String): Int? = s.toIntOrNull()?.takeIf { it in 1..65535 }

            var h = host.trim()
                .removePrefix("").removePrefix("\\\\").removePrefix("//")
                .trim().substringBefore('/').substringBefore('\\')
            var port = 445
            when {
                h.startsWith("[") -> {
                    val close = h.indexOf(']')
                    if (close > 1) {
                        val after = h.substring(close + 1)
                        h = h.substring(1, close)
                        if (after.startsWith(":")) portOf(after.substring(1))?.let { port = it }
                    }
                }
                else -> {
                    val colon = h.lastIndexOf(':')
                    // Only a single ':' is an IPv4/hostname port; anything
                    // else left unbracketed stays part of the host so a bare
                    // IPv6 address is never mangled.
                    if (colon > 0 && h.indexOf(':') == colon) {
                        portOf(h.substring(colon + 1))?.let { port = it; h = h.substring(0, colon) }
                    }
                }
            }
            val s = share.trim().trim(*charArrayOf())
            if (h.isBlank() || s.isBlank()) return null
            val f = folder.trim().replace('/', '\\').trim(*charArrayOf())
            var user = username.trim()
            var dom = ""
            when {
                user.contains('\\') -> { dom = user.substringBefore('\\'); user = user.substringAfter('\\') }
                user.contains('@') -> { dom = user.substringAfter('@'); user = user.substringBefore('@') }
            }
            return SmbTarget(h, s, f, user, password, dom, port)
        }
    }
}
