package com.solrivia.app.playback

import java.io.IOException
import java.util.Locale
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okio.Buffer

/**
 * `true` when any cause in the chain is an [HtmlMediaResponseException].
 */
fun Throwable.hasHtmlMediaResponse(): Boolean =
    generateSequence(this) { it.cause }.any { it is HtmlMediaResponseException }

/**
 * Refuse HTML masquerading as media at the HTTP source itself.
 *
 * A successful response whose body starts like an HTML document fails with
 * [HtmlMediaResponseException]. The body is sniffed through a peeked copy of at most 2048 bytes,
 * so a response that passes is handed over intact.
 */
fun OkHttpClient.withHtmlMediaDetection(): OkHttpClient =
    newBuilder().apply {
        // Index 0 makes this the outermost application interceptor, so it checks what every later
        // interceptor returns.
        interceptors().add(
            0,
            Interceptor { chain ->
                val response = chain.proceed(chain.request())
                try {
                    if (response.isSuccessful && response.isHtmlDocument()) {
                        throw HtmlMediaResponseException()
                    }
                    response
                } catch (error: IOException) {
                    // A failure while sniffing closes the response, releasing its connection
                    // before the error propagates.
                    response.close()
                    throw error
                }
            },
        )
    }.build()

// Bytes HTML treats as whitespace: tab, line feed, form feed, carriage return and space.
private val HTML_WHITESPACE = setOf(0x09, 0x0a, 0x0c, 0x0d, 0x20)
private val HTML_ROOTS = listOf("<html", "<head", "<body")
private val HTML_STARTS = HTML_ROOTS + listOf("<!doctype", "<!--")

private fun Response.isHtmlDocument(): Boolean {
    val body = body ?: return false
    // A peeked source buffers without consuming, so the caller still reads the body from its first
    // byte.
    val source = body.source().peek()
    // Bytes sniffed so far, at most 2048.
    val prefix = Buffer()

    fun more(): Int? {
        if (!source.request(1L)) return null
        val byte = source.readByte().toInt() and 0xff
        prefix.writeByte(byte)
        return byte
    }

    // A UTF-8 byte order mark may precede the first tag.
    var leading = true
    while (prefix.size < 2048L) {
        val byte = more() ?: return false
        if (leading) {
            // Leading whitespace is skipped up to 256 bytes; anything else must open a tag.
            if (byte in HTML_WHITESPACE) {
                if (prefix.size >= 256L) return false
            } else {
                // The mark counts only as the very first byte and must be EF BB BF in full.
                if (byte == 0xef && prefix.size == 1L) {
                    for (expected in listOf(0xbb, 0xbf)) {
                        if (more() != expected) return false
                    }
                    continue
                }
                if (byte != '<'.code) return false
                leading = false
            }
        }
        if (!leading) {
            // The whole prefix is re-parsed after each byte; the clone leaves it intact for
            // further appends.
            when (htmlDocumentPrefix(prefix.clone().readUtf8())) {
                true -> return true
                null -> Unit
                false -> return false
            }
        }
    }
    // Still undecided after 2048 bytes, such as an unterminated comment, counts as not HTML.
    return false
}

private fun String.trimHtmlSpace(): String {
    var at = 0
    while (at < length && this[at].code in HTML_WHITESPACE) at += 1
    return substring(at)
}

/** `null` means more bytes are needed to decide. */
private fun htmlDocumentPrefix(text: String): Boolean? {
    var remaining = text.removePrefix("\uFEFF").trimHtmlSpace()
    // Leading comments are skipped; an unterminated one needs more bytes.
    while (remaining.startsWith("<!--")) {
        val end = remaining.indexOf("-->", startIndex = 4)
        if (end < 0) return null
        remaining = remaining.substring(end + 3).trimHtmlSpace()
    }
    val lower = remaining.lowercase(Locale.ROOT)
    // Text that could still grow into a marker, including empty text, is undecided. Past this, a
    // matched marker always has a character after it, so the indexing below stays in range.
    if (HTML_STARTS.any { marker -> marker.startsWith(lower) }) return null
    HTML_ROOTS.firstOrNull { lower.startsWith(it) }?.let { marker ->
        val next = lower[marker.length]
        return next == '>' || next.code in HTML_WHITESPACE
    }
    if (lower.startsWith("<!doctype")) {
        val afterDoctype = lower.substring("<!doctype".length)
        if (afterDoctype.first().code !in HTML_WHITESPACE) return false
        val doctypeName = afterDoctype.trimHtmlSpace()
        // "<!doctype ht" waits for more; "<!doctype html>" is true, "<!doctype htmlx" false.
        if ("html".startsWith(doctypeName)) return null
        return doctypeName.startsWith("html") &&
            doctypeName[4].let { it == '>' || it.code in HTML_WHITESPACE }
    }
    // Other openings, such as "<?xml" or "<MPD", are not HTML.
    return false
}

/**
 * Whether an HTML page is still taken as the stream's failure: an HTTP error or another content
 * failure clears it, an HTML response sets it, and otherwise the previous value stays.
 */
fun retainHtmlPageEvidence(
    previous: Boolean,
    htmlResponse: Boolean,
    httpError: Boolean,
    contentFailure: Boolean,
): Boolean = when {
    // An HTTP error outranks an HTML body, which outranks another content failure.
    httpError -> false
    htmlResponse -> true
    contentFailure -> false
    else -> previous
}
