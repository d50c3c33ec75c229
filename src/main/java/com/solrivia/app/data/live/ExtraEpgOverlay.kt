package com.solrivia.app.data.live

/**
 * Tokens like "4k" hold a letter and would otherwise count as anchors; "Sport 4K" anchors only on
 * "sport".
 */
private val EPG_QUALITY_TOKENS = setOf(
    "hd", "sd", "fhd", "uhd", "4k", "8k", "hevc",
    "h265", "h264", "hq", "hdtv", "sdtv", "fps", "raw",
)

/** Letter/digit runs, lowercased. */
fun tokenizeEpgName(s: String): Set<String> =
    s.lowercase().split(Regex("[^\\p{L}\\p{Nd}]+")).filter { it.isNotEmpty() }.toSet()

/** True when some token of two or more chars holds a letter and is not a quality marker. */
fun hasAnchorToken(tokens: Set<String>): Boolean =
    tokens.any { t ->
        t.length >= 2 && t.any(Char::isLetter) && t !in EPG_QUALITY_TOKENS
    }
