package com.solrivia.app.vpn

import java.util.Locale

/**
 * Pure helpers for choosing VPN login credentials.
 */
object VpnAuth {

    /**
     * True if the config has `auth-user-pass` as a bare (argument-less)
     * directive. `#`- and `;`-commented parts of a line are ignored, as are
     * lines with more than one token such as `auth-user-pass-verify ...`.
     */
    fun needsLogin(ovpn: String): Boolean =
        ovpn.lineSequence().any { line ->
            val active = line.substringBefore('#').substringBefore(';').trim()
            if (active.isEmpty()) return@any false
            val tokens = active.split(Regex("")).filter(String::isNotEmpty)
            tokens.size == 1 && tokens[0].trimStart(*charArrayOf()).equals("auth-user-pass", ignoreCase = true)
        }

    /**
     * Normalized provider key for a server-list entry name: lowercased
     * alphanumerics with a trailing region word removed. Falls back to the
     * trimmed, lowercased name when nothing alphanumeric is left.
     */
    fun providerKey(entryName: String): String {
        val words = entryName.trim().lowercase(Locale.ROOT).split(Regex("")).filter(String::isNotEmpty)
        val meaningful = if (words.size > 1 && words.last() in REGION_WORDS) words.dropLast(1) else words
        val collapsed = meaningful.joinToString("").filter { it.isLetterOrDigit() }
        return collapsed.removeSuffix("").ifBlank { collapsed }.ifBlank { entryName.trim().lowercase(Locale.ROOT) }
    }

    /** Trailing words dropped while keying. */
    private val REGION_WORDS = setOf(
        "", "", "", "", "", "", "", "", "",
    )
}
