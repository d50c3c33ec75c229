package com.solrivia.app.data.diag

/**
 * Strips credentials and identifying detail from a diag log line.
 *
 * The default is to drop anything that could carry a secret and only keep the
 * structural detail a reader needs to follow what happened.
 *
 * This is best-effort by construction: a scheme that is not matched below still
 * reaches the output verbatim.
 */
internal object DiagRedactor {

    private val URL = Regex("""(?i)\b([a-z][a-z0-9+.-]*:(?://|\\/\\/))([^\s/\\?#'"<>]+)([^\s'"<>]*)""")
    /**
     * Everything after the header separator is dropped up to the end of the line, not just the
     * first token.
     */
    private val HEADER = Regex("""(?i)\b((?:proxy-)?authorization|(?:set-)?cookie)(\s*[:=]\s*)\S.*""")
    private val JWT = Regex("""(?<![\w-])eyJ[\w-]*(?:\.[\w-]*){2,}""")
    private val BEARER = Regex("""(?i)\b(bearer)(\s+)[\w.~+/=-]+""")
    private val FIELD = Regex(
        """(?i)(["']?)(?<![\w-])([\w-]*?(?:user|pass|pwd|token|secret|auth|cookie|session|key|sig|jwt|bearer|credential)[\w-]*)\1(\s*[=:]\s*)("(?:[^"\\]|\\.)*"?|'(?:[^'\\]|\\.)*'?|[^&\r\n]*)"""
    )

    fun redact(line: String): String = line
        .replace(URL) { m ->
            val userinfo = m.groupValues[2].substringAfterLast('@')
            val path = if (m.groupValues[3].isEmpty()) "" else "/…"
            m.groupValues[1] + userinfo + path
        }
        .replace(HEADER) { m -> m.groupValues[1] + m.groupValues[2] + "…" }
        .replace(JWT, "…")
        .replace(BEARER) { m -> m.groupValues[1] + m.groupValues[2] + "…" }
        .replace(FIELD) { m ->
            val name = m.groupValues[2]
            val value = m.groupValues[4]
            val redacted = if (value.startsWith("\"") || value.startsWith("'")) {
                val q = value[0]
                "$q…$q"
            } else {
                "…"
            }
            // The quote found around the field name is put back, so a quoted key such as
            // "token":"x" becomes "token":"…".
            val q = m.groupValues[1]
            q + name + q + m.groupValues[3] + redacted
        }
}
