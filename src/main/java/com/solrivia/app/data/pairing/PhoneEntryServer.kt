/*
 * Serves a small HTML form over HTTP on a local interface, so another device on the network can
 * type values in and send them back to this app once. Every request first passes the token check
 * in serve, which then serves the form, the done page, or hands a POST to handlePost. handlePost
 * validates the headers, parses the body, keeps only the declared field keys and stores the first
 * non-empty result in the shared result flow. The companion supplies the random token that callers
 * must embed in the URL and the IPv4 address to build that URL from.
 */
package com.solrivia.app.data.pairing

import fi.iki.elonen.NanoHTTPD
import java.net.Inet4Address
import java.net.NetworkInterface
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * A tiny local web form served over the LAN. The user opens
 * `http://<tv-ip>:<port>/?t=<token>` on their phone, fills the fields in a real browser,
 * submits, and the values land in [result] and are passed to `onSubmit`.
 *
 * The per-session token in the URL is the access control: without it the server answers
 * 404 and serves no form.
 *
 * Every response is sent with `Connection: close`, so each connection carries exactly one
 * request and no keep-alive socket is left holding a server thread.
 */
internal class PhoneEntryServer(
    host: String,
    private val title: String,
    private val fields: List<EntryField>,
    private val token: String,
    private val onSubmit: (Map<String, String>) -> Unit,
) : NanoHTTPD(host, 0) {

    /** null until the phone submits; then the field key -> value map, exactly once. */
    val result = MutableStateFlow<Map<String, String>?>(null)

    /**
     * Checks run in a fixed order: token, then already-submitted, then method. Putting the token
     * check first means even the done page stays hidden from callers without the token.
     */
    override fun serve(session: IHTTPSession): Response {
        // Token gate: a missing or wrong token always gets a 404. The comparison is done
        // over the UTF-8 bytes with a constant-time check.
        val given = (session.parameters["t"]?.firstOrNull() ?: "").toByteArray(Charsets.UTF_8)
        // A missing parameter becomes an empty byte array rather than null, so the comparison
        // always runs and simply fails.
        if (!MessageDigest.isEqual(given, token.toByteArray(Charsets.UTF_8))) {
            return noStore(
                newFixedLengthResponse(
                    Response.Status.NOT_FOUND,
                    MIME_PLAINTEXT,
                    "Not found",
                ),
            )
        }
        // Once any submission has been stored, every tokened request, GET or POST, sees only the
        // done page, so the form can never be shown or accepted a second time.
        if (result.value != null) {
            return noStore(
                newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", donePage()),
            )
        }
        // Any method other than POST, including HEAD or PUT, is answered with the form.
        return when (session.method) {
            Method.POST -> handlePost(session)
            else -> noStore(
                newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", formHtml()),
            )
        }
    }

    /**
     * Each guard returns early before touching the body, so a rejected request leaves result
     * untouched.
     */
    private fun handlePost(session: IHTTPSession): Response {
        // This is a fixed-field form; the phone never has a reason to send a chunked body.
        // Rejecting it keeps the body read below bounded by the Content-Length check, and
        // the body is parsed with an empty files map.
        if (session.headers["transfer-encoding"] != null) {
            return noStore(
                newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "Bad request"),
            )
        }
        // Only the urlencoded form body the served page sends is accepted.
        val mediaType =
            session.headers["content-type"]?.substringBefore(";")?.trim()?.lowercase(Locale.ROOT)
        // Parameters after the semicolon and letter case are ignored, so
        // "Application/X-WWW-Form-Urlencoded; charset=UTF-8" reduces to the accepted type.
        if (mediaType != "application/x-www-form-urlencoded") {
            return noStore(
                newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "Bad request"),
            )
        }
        // Missing, unparseable, or oversized: refuse before buffering a single body byte.
        val length = session.headers["content-length"]?.toLongOrNull()
        // The bound is exclusive: a Content-Length of 1023 passes, while 1024 or more is refused.
        if (length == null || length < 0 || length >= MEMORY_ONLY_BODY_LIMIT) {
            return noStore(
                newFixedLengthResponse(
                    Response.Status.BAD_REQUEST,
                    MIME_PLAINTEXT,
                    "Request too large",
                ),
            )
        }
        try {
            // For a urlencoded body NanoHTTPD decodes the fields into session.parameters, which
            // the next step reads. The map passed in would only collect uploaded files, so it is
            // discarded.
            session.parseBody(HashMap())
        } catch (_: Throwable) {
            // Any parse failure, not only I/O errors, ends as a plain 400 and no value is stored.
            return noStore(
                newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "Bad request"),
            )
        }
        // Only keys declared in fields are kept, and undeclared parameters are dropped. A repeated
        // key uses its first value, and empty strings count as absent. With fields user and pass,
        // the body user=a&pass=&x=1 gives {user=a}.
        val values = fields.mapNotNull { field ->
            session.parameters[field.key]?.firstOrNull()?.takeIf { it.isNotEmpty() }
                ?.let { field.key to it }
        }.toMap()
        // A body whose declared fields are all missing or empty does not count as a submission, so
        // the form stays usable.
        if (values.isEmpty()) {
            return noStore(
                newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "No values"),
            )
        }
        // First submission wins; a later POST only gets the done page.
        if (result.compareAndSet(null, values)) onSubmit(values)
        // The caller that loses the compareAndSet race still gets the done page, although onSubmit
        // ran only for the winner.
        return noStore(
            newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", donePage()),
        )
    }

    /** Close-after-send so each connection is one request; see the class header. */
    private fun noStore(r: Response): Response {
        // no-store keeps the token-bearing pages and any echoed field values out of browser
        // caches.
        r.addHeader("Cache-Control", "no-store")
        r.closeConnection(true)
        return r
    }

    /**
     * Every label, key, value and the title pass through esc before being placed in HTML.
     */
    private fun formHtml(): String {
        val fieldHtml = fields.joinToString("\n") { f ->
            val type = if (f.secret) "password" else "text"
            // The checkbox's handler finds its own label, steps back to the field's label just
            // before it, and flips that input between text and password.
            val showable = if (f.secret) {
                "<label class=\"show\"><input type=\"checkbox\" onchange=\"this.closest('label').previousElementSibling.querySelector('input').type = this.checked ? 'text' : 'password'\"/> Show</label>"
            } else {
                ""
            }
            // Password fields are never pre-filled; other fields keep their current value.
            val value = if (f.secret) "" else esc(f.initial)
            """
            <label>${esc(f.label)}
              <input name="${esc(f.key)}" type="$type" value="$value"
                     autocomplete="off" autocapitalize="off" autocorrect="off" spellcheck="false" />
            </label>$showable
            """.trimIndent()
        }
        // The form posts back to the same path with the escaped token in its action, so the
        // submission passes the token gate in serve.
        return """
        <!doctype html><html lang="en"><head>
        <meta charset="utf-8"/>
        <meta name="viewport" content="width=device-width, initial-scale=1"/>
        <title>${esc(title)}</title>
        <style>
          :root { color-scheme: light dark; }
          * { box-sizing: border-box; }
          body { font-family: system-ui, -apple-system, Segoe UI, Roboto, sans-serif;
                 margin: 0; padding: 24px; max-width: 520px; }
          h1 { font-size: 20px; margin: 0 0 4px; }
          p.sub { margin: 0 0 20px; opacity: .7; font-size: 14px; }
          label { display: block; font-size: 13px; font-weight: 600; margin: 14px 0 0; }
          label.show { display: flex; align-items: center; gap: 8px; font-weight: 400; margin-top: 6px; }
          label.show input { width: auto; margin: 0; }
          input { width: 100%; font-size: 17px; padding: 12px; margin-top: 6px;
                  border: 1px solid #8888; border-radius: 8px; background: transparent; color: inherit; }
          button { width: 100%; font-size: 17px; font-weight: 600; padding: 14px; margin-top: 22px;
                   border: 0; border-radius: 8px; background: #2563eb; color: #fff; }
        </style></head><body>
        <h1>${esc(title)}</h1>
        <p class="sub">Enter your details, then tap Send. They go straight to your TV.</p>
        <form method="post" action="?t=${esc(token)}">
          $fieldHtml
          <button type="submit">Send to TV</button>
        </form>
        </body></html>
        """.trimIndent()
    }

    /**
     * The done page is fixed text and never echoes submitted values.
     */
    private fun donePage(): String =
        """
        <!doctype html><html lang="en"><head>
        <meta charset="utf-8"/>
        <meta name="viewport" content="width=device-width, initial-scale=1"/>
        <title>Done</title>
        <style>body{font-family:system-ui,-apple-system,Segoe UI,Roboto,sans-serif;
          margin:0;padding:48px 24px;text-align:center}h1{font-size:22px}p{opacity:.7}</style>
        </head><body><h1>Sent to your TV</h1><p>You can close this page and finish on the TV.</p></body></html>
        """.trimIndent()

    /**
     * The ampersand is replaced first. If it came later, the "&lt;" made from "<" would turn into
     * "&amp;lt;".
     */
    private fun esc(s: String) = s
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;")

    companion object {
        /** Form bodies are a handful of short fields; 1 KB is generous and still tiny. */
        private const val MEMORY_ONLY_BODY_LIMIT = 1024L

        /** Unguessable per-session token: 128 bits from SecureRandom, hex-encoded. */
        fun randomToken(): String {
            // 16 bytes give 128 bits, which encode to 32 hex characters.
            val bytes = ByteArray(16)
            SecureRandom().nextBytes(bytes)
            // "%02x" renders each byte, negative ones included, as exactly two lowercase hex
            // digits, so the token length is fixed.
            return bytes.joinToString("") { "%02x".format(it) }
        }

        /**
         * The TV's LAN IPv4. Site-local addresses are ranked by interface name: Wi-Fi
         * first, then Ethernet, then any other interface. Null when none is found.
         */
        fun lanIpv4(): String? {
            // Each candidate keeps its address with its interface rank. Lower ranks are preferred.
            data class Candidate(val host: String, val rank: Int)
            val candidates = mutableListOf<Candidate>()
            // getNetworkInterfaces() may return null; that and any failure count as no
            // interfaces.
            val interfaces: List<NetworkInterface> =
                runCatching { NetworkInterface.getNetworkInterfaces()?.toList() }.getOrNull()
                    ?: emptyList()
            // Each interface is probed inside its own runCatching, so one failing interface is
            // skipped without losing the others.
            for (iface in interfaces) {
                runCatching {
                    // Skip interfaces that are down, loopback or virtual, and tunnel,
                    // cellular and peer-to-peer interfaces.
                    if (!iface.isUp || iface.isLoopback || iface.isVirtual) return@runCatching
                    // Names are lowercased so the prefix checks below are case-insensitive.
                    val name = iface.name.lowercase(Locale.ROOT)
                    if (name.startsWith("tun") || name.startsWith("ppp") ||
                        name.startsWith("rmnet") || name.startsWith("p2p") ||
                        name.startsWith("ipsec")
                    ) return@runCatching
                    // Rank 0 for wlan*, 1 for eth*, 2 for everything else that survived the
                    // filters.
                    var rank = 2 // unknown naming ranks last
                    if (name.startsWith("wlan")) rank = 0
                    else if (name.startsWith("eth")) rank = 1
                    for (addr in iface.inetAddresses.toList()) {
                        // Only private-range IPv4 addresses qualify. IPv6 and public addresses on
                        // the same interface are ignored.
                        if (addr is Inet4Address && addr.isSiteLocalAddress) {
                            addr.hostAddress?.let { candidates.add(Candidate(it, rank)) }
                        }
                    }
                }
            }
            // minByOrNull keeps the first candidate with the lowest rank, so ties go to
            // enumeration order. A wlan address at rank 0 beats an eth one at rank 1, and no
            // candidates gives null.
            return candidates.minByOrNull { it.rank }?.host
        }
    }
}
