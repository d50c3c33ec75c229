package com.solrivia.app.ui.setup

import androidx.lifecycle.ViewModel
import com.solrivia.app.AppGraph
import com.solrivia.app.core.ConnectTrace
import com.solrivia.app.core.CredentialsRejectedException
import com.solrivia.app.data.diag.DiagLog
import com.solrivia.app.data.emby.EmbyTls
import com.solrivia.app.data.portal.PortalBinding
import com.solrivia.app.data.xtream.XtreamAccountInactiveException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.SerializationException
import retrofit2.HttpException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext

class SetupViewModel(private val graph: AppGraph) : ViewModel() {

    /** Runs [block], reporting a TLS certificate failure through [onCert]. */
    private suspend fun <T> noteCert(onCert: (Throwable) -> Unit, block: suspend () -> T): T =
        try {
            block()
        } catch (e: Exception) {
            // Java's CancellationException is the same type coroutines use, so a cancelled call is
            // never reported as a certificate problem. The exception is always rethrown; onCert
            // only records it.
            if (e !is CancellationException && EmbyTls.isCertificateFailure(e)) onCert(e)
            throw e
        }

    /**
     * A canonical form of a portal URL for pair-identity comparisons: scheme and host
     * lowercased, whitespace trimmed, a default port for the scheme dropped, trailing
     * slashes removed.
     */
    private fun canonicalPortal(url: String): String {
        val trimmed = url.trim().trimEnd('/')
        val schemeEnd = trimmed.indexOf("://")
        // Without a scheme the whole string, path included, is lowercased. With a scheme, the path
        // keeps its case.
        if (schemeEnd == -1) return trimmed.lowercase()
        val scheme = trimmed.substring(0, schemeEnd).lowercase()
        val afterScheme = trimmed.substring(schemeEnd + 3)
        val pathStart = afterScheme.indexOf('/')
        val authority = if (pathStart == -1) afterScheme else afterScheme.substring(0, pathStart)
        val hostPort = authority.lowercase()
        val path = if (pathStart == -1) "" else afterScheme.substring(pathStart)
        val port = when {
            scheme == "https" && hostPort.endsWith(":443") -> hostPort.dropLast(4)
            scheme == "http" && hostPort.endsWith(":80") -> hostPort.dropLast(3)
            else -> hostPort
        }
        return "$scheme://$port$path"
    }

    /** Whether two portal ids name the same portal; URL-shaped ids are compared in canonical form. */
    private fun samePortalId(a: String, b: String): Boolean =
        // Fast path: an exact match skips the URL parse. A non-URL id has no scheme, so
        // canonicalPortal would not change it anyway.
        a == b || (a.contains("://") && b.contains("://") &&
            canonicalPortal(a) == canonicalPortal(b))

    internal fun sameBinding(a: PortalBinding, b: PortalBinding): Boolean =
        a.portalId == b.portalId &&
            a.portalBase == b.portalBase &&
            // Compares the customer and the effective refresh token.
            a.customerRef == b.customerRef &&
            a.effectiveRefreshToken == b.effectiveRefreshToken

    /**
     * Runs the sign-in [block] against [server] and classifies any failure; an HTTP status
     * in [authStatuses] counts as a rejection.
     */
    private suspend fun <T> probe(
        service: String,
        server: String? = null,
        authStatuses: Set<Int> = emptySet(),
        block: suspend () -> T,
    ): Probe<T> {
        val target = if (server != null) "$service ${server.logHost()}" else service
        // Traces the connection attempts to this host so a failure can say how they went.
        val watch = server?.logHostName()?.let(graph.connectTrace::watch)
        val result: Probe<T> = try {
            Probe.Ok(block())
        } catch (e: CancellationException) {
            // A cancellation of this coroutine propagates; only a timeout counts as Down.
            coroutineContext.ensureActive()
            if (e !is TimeoutCancellationException) throw e
            logProbeFailure(target, server, watch, e)
            Probe.Down
        } catch (e: HttpException) {
            logProbeFailure(target, server, watch, e)
            // With the default empty authStatuses, no HTTP status counts as a rejection; any other
            // status counts as Down.
            if (e.code() in authStatuses) Probe.Rejected() else Probe.Down
        } catch (e: SerializationException) {
            logProbeFailure(target, server, watch, e)
            Probe.Down
        } catch (e: CredentialsRejectedException) {
            // The server refused the details supplied.
            logProbeFailure(target, server, watch, e)
            Probe.Rejected()
        } catch (e: XtreamAccountInactiveException) {
            // Keeps the provider's message for an expired or disabled account.
            logProbeFailure(target, server, watch, e)
            // The provider's message is kept so the notice can say why the account was refused.
            Probe.Rejected(e.message)
        } catch (e: IllegalStateException) {
            logProbeFailure(target, server, watch, e)
            Probe.Down
        } catch (e: IllegalArgumentException) {
            logProbeFailure(target, server, watch, e)
            // A malformed input is Invalid rather than Down, so it is reported as unusable instead
            // of unreachable.
            Probe.Invalid
        } catch (e: Exception) {
            // Anything else counts as unreachable.
            logProbeFailure(target, server, watch, e)
            Probe.Down
        } finally {
            // Closed in finally so the trace stops on every path, including cancellation and
            // rethrown exceptions.
            watch?.close()
        }
        // A cancellation still wins over a result that arrived late.
        coroutineContext.ensureActive()
        return result
    }

    /**
     * Logs a failed sign-in check, adding how the connection attempts went when a [server]
     * was given.
     */
    private fun logProbeFailure(target: String, server: String?, watch: ConnectTrace.Watch?, e: Throwable) {
        val via = server?.let {
            // Yields null when no server was given, so no "via" part is logged. A failing
            // describe() also yields null instead of escaping.
            runCatching { watch?.describe() ?: "no address" }.getOrNull()
        }
        // Logging itself must never surface as a sign-in failure.
        runCatching {
            DiagLog.i("Setup", "sign-in check failed ($target): ${failureChain(e)}${via?.let { "; via $it" }.orEmpty()}")
        }
    }

    /** Names of portals grouped by how pairing them went, for a single summary notice. */
    private class PairOutcomes {
        val unreachable = mutableListOf<String>()
        val rejected = mutableListOf<String>()
        val kept = mutableListOf<String>()
        val keptRejected = mutableListOf<String>()
        val omitted = mutableListOf<String>()
        val invalid = mutableListOf<String>()
        val inactive = mutableListOf<String>()

        val isEmpty get() = unreachable.isEmpty() && kept.isEmpty() && keptRejected.isEmpty() &&
            rejected.isEmpty() && omitted.isEmpty() && invalid.isEmpty() && inactive.isEmpty()

        /** One notice with a sentence for each group that isn't empty. */
        fun summary(): String = buildList {
            // Sentences always appear in this fixed order whatever order portals were added in.
            // With every group empty, the summary is an empty string.
            if (unreachable.isNotEmpty()) add(
                "Couldn't reach ${unreachable.joinToString(", ")} right now; added anyway and retried when opened.",
            )
            if (kept.isNotEmpty()) add(
                "Couldn't reach ${kept.joinToString(", ")} right now; kept as previously set up.",
            )
            if (keptRejected.isNotEmpty()) add(
                "${keptRejected.joinToString(", ")} couldn't be updated from what the portal sent; kept as previously set up. Contact your provider if it stops working.",
            )
            if (inactive.isNotEmpty()) add(
                "${inactive.joinToString(", ")} looks expired or inactive and was not added; contact your provider to renew it.",
            )
            if (rejected.isNotEmpty()) add(
                "${rejected.joinToString(", ")} rejected the sign-in and was not added; contact your provider.",
            )
            if (omitted.isNotEmpty()) add(
                "Couldn't reach ${omitted.joinToString(", ")} to sign in; reconnect it in Settings.",
            )
            if (invalid.isNotEmpty()) add(
                "${invalid.joinToString(", ")} couldn't be set up from what the portal sent and was not added; contact your provider.",
            )
        }.joinToString(" ")
    }
}
