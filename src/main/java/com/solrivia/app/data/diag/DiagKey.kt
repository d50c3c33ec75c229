package com.solrivia.app.data.diag

/**
 * Validates and formats the diagnostic key.
 *
 * Eight characters from [ALPHABET], displayed in two four-character groups. The
 * alphabet drops the ambiguous `0`/`O` and `1`/`I`/`L`.
 */
internal object DiagKey {

    private const val ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"
    private const val LENGTH = 8

    /** Uppercase `raw` to its canonical stored form, or null if it is not a key. */
    fun normalize(raw: String): String? {
        // Hyphens and spaces are stripped after uppercasing, so the displayed "abcd-efgh" and "
        // ABCD EFGH " both normalize to ABCDEFGH.
        val compact = raw.trim().uppercase().filterNot { it == ' ' || it == '-' }
        return compact.takeIf { it.length == LENGTH && it.all { c -> c in ALPHABET } }
    }

    /** Group a canonical key for display: `ABCD-EFGH`. */
    fun display(key: String): String = "${key.take(4)}-${key.drop(4)}"
}
