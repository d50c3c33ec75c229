/*
 * Holds one server certificate's details and computes derived values anew on each read.
 */
package com.solrivia.app.data.emby

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Certificate details of a server. */
data class EmbyCertInfo(
    val origin: String,
    val subject: String,
    val issuer: String,
    val notAfter: Date,
    val pin: String,
) {
    /**
     * Checked against the current clock on every access, so the result can flip later.
     */
    val expired: Boolean get() = notAfter.before(Date())
    /**
     * Equal subject and issuer strings count as self-signed; no signature is checked.
     */
    val selfSigned: Boolean get() = subject == issuer
    val fingerprint: String get() = EmbyTls.fingerprint(pin)
    /**
     * Formatted in UTC, so the day shown does not depend on the device's zone.
     */
    val notAfterText: String
        get() = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(notAfter)
    val trust: EmbyCertTrust get() = EmbyCertTrust(origin, pin)
}
