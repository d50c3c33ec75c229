package com.solrivia.app.ui.setup

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.solrivia.app.AppGraph
import com.solrivia.app.core.Outcome
import com.solrivia.app.data.pairing.EntryField
import com.solrivia.app.ui.common.TvButton
import com.solrivia.app.ui.common.TvOutlinedButton
import com.solrivia.app.ui.common.TvTextField
import retrofit2.HttpException
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

const val SETUP_NO_TAB = -1

/** Shown when a TLS failure shows that something other than the server answered. */
const val NETWORK_BLOCKED_MESSAGE =
    "The server's reply wasn't a secure connection. Usually a " +
        "router, ISP or DNS filter on your network answered in its place. Try another network " +
        "or turn the filter off. If that doesn't help, contact your provider."

private const val LOG_TAG = "Setup"

private val sslReason = Regex("OPENSSL_internal:([A-Z0-9_]+)")

/**
 * TLS handshake failures a hijacking router can produce: a captive portal or DNS filter
 * answers in place of the server and the TLS layer rejects the non-TLS reply.
 */
private val nonTlsReasons = listOf("Unable to parse TLS packet header", "WRONG_VERSION_NUMBER")

/**
 * The server URL to keep: an https:// URL of at most 2048 characters, or an empty string
 * for anything else.
 */
internal fun httpsOnlyOrEmpty(raw: String): String {
    // The length limit is checked on the untrimmed input, so surrounding whitespace counts toward
    // the 2048 characters.
    if (raw.length > 2048) return ""
    // Anything OkHttp cannot parse as an http or https URL becomes null here and is dropped.
    val url = raw.trim().toHttpUrlOrNull() ?: return ""
    if (url.scheme != "https") return ""
    // An address carrying a login is not kept.
    if (url.username.isNotEmpty() || url.password.isNotEmpty()) return ""
    return url.toString()
}

/**
 * A short description of a failure's cause chain: exception classes, HTTP codes and, for
 * TLS failures, the detail from [tlsDetail].
 */
fun failureChain(t: Throwable): String =
    generateSequence(t) { it.cause.takeIf { c -> c !== it } }
        .take(6)
        .joinToString(" <- ") { e ->
            when {
                e is HttpException -> "HTTP ${e.code()}"
                e is javax.net.ssl.SSLException || e is java.security.cert.CertificateException ->
                    "${e::class.java.simpleName}${tlsDetail(e.message)?.let { ": $it" }.orEmpty()}"
                else -> e::class.java.simpleName
            }
        }

/**
 * The BoringSSL reason codes in a TLS error (OPENSSL_internal:NON_TLS_ERROR,
 * WRONG_VERSION_NUMBER, SSLV3_ALERT_HANDSHAKE_FAILURE and so on), or the message's first
 * line cut to 120 characters when it has none.
 */
fun tlsDetail(message: String?): String? {
    // A null or blank message gives null, and failureChain then prints only the class name.
    val text = message?.takeIf { it.isNotBlank() } ?: return null
    // distinct() keeps the first-seen order, so a code repeated through the chain appears once, as
    // in "WRONG_VERSION_NUMBER".
    val codes = sslReason.findAll(text).map { it.groupValues[1] }.distinct().toList()
    return codes.takeIf { it.isNotEmpty() }?.joinToString(",")
        ?: text.lineSequence().first().trim().take(120)
}

/**
 * A server address named for the debug log: the host, plus the port when it isn't the
 * scheme's default, never the path.
 */
fun logHost(url: String): String {
    val parsed = parseLogUrl(url) ?: return "unparsed address"
    return if (parsed.port == HttpUrl.defaultPort(parsed.scheme)) parsed.host else "${parsed.host}:${parsed.port}"
}

/**
 * The bare host of a server address, for naming in a debug log: no scheme, no port, no path.
 */
fun logHostName(url: String): String? = parseLogUrl(url)?.host

// An address without a scheme is read as https.
private fun parseLogUrl(url: String): HttpUrl? {
    val trimmed = url.trim()
    return (if (trimmed.contains("://")) trimmed else "https://$trimmed").toHttpUrlOrNull()
}

/**
 * Keeping the cause lets failureChain and isNonTlsReply walk past this wrapper.
 */
private fun failure(r: Outcome.Err): Throwable =
    IllegalStateException(r.message, r.cause)

/**
 * A failed portal request as a throwable for the pairing error slot: NETWORK_BLOCKED_MESSAGE
 * when the TLS cause chain marks a non-TLS answer, the request's own message otherwise.
 */
internal fun pairFailure(r: Outcome.Err): Throwable {
    val cause = r.cause
    // Other TLS failures, such as certificate errors, keep the request's own message.
    return if (cause != null && isNonTlsReply(cause)) {
        // The original cause stays attached so failureChain can still describe it.
        IllegalStateException(NETWORK_BLOCKED_MESSAGE, cause)
    } else {
        failure(r)
    }
}

/**
 * Whether an exception's cause chain carries the non-TLS reply signatures of a hijacking
 * router.
 */
fun isNonTlsReply(t: Throwable?): Boolean =
    generateSequence(t) { it.cause.takeIf { c -> c !== it } }
        .take(6)
        .any { it is javax.net.ssl.SSLException && nonTlsReasons.any { reason -> (it.message ?: "").contains(reason) } }

@Composable
internal fun PhoneEntryButton(
    requester: FocusRequester? = null,
    /**
     * The text field this button sits above, so pressing down from the button lands in it.
     */
    downTarget: FocusRequester? = null,
    onClick: () -> Unit,
) {
    var modifier: Modifier = Modifier
    if (requester != null) {
        modifier = modifier.focusRequester(requester)
    }
    if (downTarget != null) {
        modifier = modifier.focusProperties { down = downTarget }
    }
    TvOutlinedButton(
        onClick = onClick,
        modifier = modifier,
    ) {
        Icon(Icons.Filled.QrCode2, null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("Scan with your phone")
    }
    Spacer(Modifier.height(4.dp))
}

@Composable
internal fun BuiltInXtreamForm(
    vm: SetupViewModel,
    servers: List<String>,
    modifier: Modifier,
    primary: FocusRequester,
    onScanAccount: (String, List<EntryField>, (Map<String, String>) -> Unit) -> Unit,
    onXtSubmit: () -> Unit,
) {
    // remember keeps the same requester across recompositions, so the up link from the username
    // field stays valid.
    val phoneButton = remember { FocusRequester() }
    PhoneEntryButton(phoneButton, downTarget = primary) {
        onScanAccount(
            "Sign in",
            listOf(
                EntryField("user", "Username", initial = vm.xtUser),
                EntryField("pass", "Password", secret = true),
            ),
        ) { a ->
            a["user"]?.let { vm.xtUser = it }
            // Only the fields present in the answer are overwritten. The username is prefilled
            // from the form, and the password is never prefilled.
            a["pass"]?.let { vm.xtPass = it }
        }
    }
    // This link, together with downTarget on the button, lets focus move both ways between the
    // button and the field.
    TvTextField(vm.xtUser, { vm.xtUser = it }, "Username", modifier.focusRequester(primary).focusProperties { up = phoneButton })
    TvTextField(vm.xtPass, { vm.xtPass = it }, "Password", modifier, isPassword = true)
    TvButton(
        onClick = { vm.loginXtreamBuiltIn(servers, onXtSubmit) },
        enabled = !vm.busy && vm.xtUser.isNotBlank() && vm.xtPass.isNotEmpty(),
    ) { Text(if (vm.busy) "Signing in…" else "Sign in") }
}


/**
 * What a username-and-password setup gives up, stated on the sign-in form itself. Hidden
 * while the portal has a current binding.
 */
@Composable
internal fun BuiltInSyncNote(graph: AppGraph) {
    val synced by graph.portal.current.collectAsState(initial = null)
    // Collecting the portal state makes the note disappear as soon as a binding appears.
    if (synced != null) return
    Spacer(Modifier.height(12.dp))
    Text(
        "Favorites, resume points, recent channels and reminders stay on this device when you sign " +
            "in with a username and password. Syncing them between your devices needs a provider " +
            "code.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
