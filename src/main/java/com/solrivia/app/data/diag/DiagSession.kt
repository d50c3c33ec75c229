package com.solrivia.app.data.diag

/**
 * Collapses [text] to one line, safe to append to the log.
 *
 * Folding a raw line break is not enough: U+2028 and U+2029 break a line in the
 * viewer without being ASCII newlines, and a lone CR can do the same, so either
 * would let a stream string forge a second record. Every ISO control character
 * and both separators are folded to a space, then the result is trimmed.
 */
internal fun oneLine(text: String): String = buildString(text.length) {
    for (ch in text) {
        // Tabs are ISO controls too, so they also become spaces.
        append(if (ch.isISOControl() || ch == '\u2028' || ch == '\u2029') ' ' else ch)
    }
}.trim()

/**
 * Byte length of [text] as UTF-8, walking the string without allocating a byte
 * array.
 */
internal fun utf8Length(text: String): Int {
    var bytes = 0
    for (ch in text) {
        bytes += when {
            ch.code < 0x80 -> 1
            // Each half of a surrogate pair counts 2, so a 4-byte code point totals 4.
            ch.code < 0x800 || ch.isSurrogate() -> 2
            else -> 3
        }
    }
    return bytes
}
