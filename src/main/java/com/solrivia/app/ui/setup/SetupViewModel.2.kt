package com.solrivia.app.ui.setup

import androidx.lifecycle.ViewModel
import com.solrivia.app.AppGraph
import com.solrivia.app.core.Outcome
import com.solrivia.app.data.accounts.CloudTvAccount
import com.solrivia.app.data.accounts.EmbyAccount
import com.solrivia.app.data.accounts.XtreamAccount
import com.solrivia.app.data.diag.DiagLog
import com.solrivia.app.data.emby.EmbyTls
import com.solrivia.app.data.portal.PortalBinding
import com.solrivia.app.data.provider.PairDeviceInfo
import com.solrivia.app.data.provider.PairResponse
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext

// Pairing flow of SetupViewModel: it requests a pairing, checks the portal binding,
// and collects the Xtream, Emby and CloudTV services the provider returned.
class SetupViewModel : ViewModel() {
    internal val graph: AppGraph
    private val EMBY_AUTH_STATUSES: Set<Int>

    internal suspend fun pairWith(
        portalBase: String,
        addOnly: Boolean,
        onDone: () -> Unit,
        expected: PortalBinding?,
        fetch: suspend (PairDeviceInfo) -> Outcome<PairResponse>,
    ) {
        val info = graph.pairDeviceInfo()
        val response = when (val outcome = fetch(info)) {
            is Outcome.Ok -> outcome.value
            is Outcome.Err -> {
                // runCatching keeps a logging failure from replacing the pairing error.
                runCatching {
                    DiagLog.i("Setup", "pair request to ${logHost(portalBase)} failed")
                }
                throw pairFailure(outcome)
            }
        }
        val outcomes = PairOutcomes()
        val current = graph.portal.currentNow()
        // Add-only must act on the binding the caller saw. A missing or changed binding aborts
        // before anything is saved.
        if (addOnly && (current == null || expected == null || !sameBinding(current, expected))) {
            error("Your provider sign-in changed while adding. Go back to Home and try again.")
        }

        val portal = graph.provider.normalizePortal(portalBase)
        val sync = graph.provider.syncOf(response)
        val branding = graph.provider.brandingOf(response)
        // A blank portal id falls back to the normalized portal. Both ids are capped at 128
        // characters.
        val portalId = response.portalId.ifBlank { portal }.take(128)
        val customerRef = (sync?.customerRef ?: "").take(128)

        // The stored binding belongs to the same portal (and, outside add-only, the same customer).
        val samePortal = current != null &&
            canonicalPortal(current.portalBase) == canonicalPortal(portal) &&
            (addOnly || samePortalId(current.portalId, portalId) && current.customerRef == customerRef)
        // Owned keys come only from a binding for the same portal. Otherwise nothing can be kept
        // after a rejection or outage.
        val ownedKeys = if (samePortal) current!!.ownedAccountKeys else emptyList()
        // Outside add-only mode, a blank customer reference never counts as the same customer.
        val sameCustomer = samePortal && (addOnly || customerRef.isNotBlank())
        var embyUnverified = false

        val xtreamAccounts = response.allXtreams().mapNotNull { x ->
            check(!(x.server.isBlank() || x.username.isBlank() || x.password.isBlank())) {
                "Portal returned an incomplete TV service"
            }
            val rawLabel = x.label.ifBlank { response.name }.take(64)
            val label = rawLabel.ifBlank { "TV service" }
            val candidate = runCatching {
                XtreamAccount(graph.xtream.normalizeServer(x.server), x.username, x.password)
            }.getOrNull()
            val existing = candidate?.let { graph.accounts.findXtream(it.key) }
            val probed = when (val r = probe("Xtream", x.server) {
                graph.xtream.login(x.server, x.username, x.password)
            }) {
                is Probe.Ok -> r.value
                // If the server can't be normalized there is nothing to save, so it counts as
                // invalid. Otherwise the unreachable account is saved unverified, and the stored
                // formats and catalog key are carried over.
                Probe.Down -> if (candidate == null) {
                    outcomes.invalid.add(label)
                    null
                } else {
                    outcomes.unreachable.add(label)
                    if (existing == null) {
                        candidate
                    } else {
                        candidate.copy(
                            liveFormat = existing.liveFormat,
                            allowedLiveFormats = existing.allowedLiveFormats,
                            catalogKey = existing.catalogKey,
                        )
                    }
                }
                is Probe.Rejected, Probe.Invalid -> {
                    // A rejection with a reason marks the service inactive and never keeps it. A
                    // rejection without a reason, or an invalid result, keeps the stored account
                    // only if this binding owns its key.
                    if (r is Probe.Rejected && r.reason != null) {
                        outcomes.inactive.add(label)
                        null
                    } else {
                        // Keep a service this portal already owns when the provider turns it down.
                        val kept = existing?.takeIf { ownedKeys.contains(it.key) }
                        if (kept != null) {
                            outcomes.keptRejected.add(label)
                            kept
                        } else {
                            (if (r is Probe.Rejected) outcomes.rejected else outcomes.invalid).add(label)
                            null
                        }
                    }
                }
            }
            probed?.let { account ->
                val catalogKey = if (account === existing) {
                    existing.catalogKey.ifBlank { x.catalogKey }
                } else {
                    x.catalogKey.ifBlank { account.catalogKey.ifBlank { existing?.catalogKey ?: "" } }
                }
                account.copy(displayName = rawLabel, catalogKey = catalogKey)
            }
        }

        val currentEmby = graph.accounts.currentEmby()
        // True when an Emby account exists that no binding owns, including when there is no
        // binding at all. In add-only mode the portal's Emby is then skipped so the user's own
        // account is left alone.
        val userOwnsEmby = currentEmby != null &&
            current?.ownedAccountKeys?.contains(PortalBinding.embyKey(currentEmby.userId)) != true
        val embyAccount: EmbyAccount? = response.emby
            ?.takeIf { !(it.serverUrl.isBlank() || addOnly && userOwnsEmby) }
            ?.let { emby ->
                val savedTrust = EmbyTls.trustFor(graph.accounts.currentEmby())
                // The saved pin is reused only when its origin matches the new server's origin.
                val pinned = savedTrust?.takeIf {
                    it.origin == runCatching {
                        EmbyTls.origin(graph.emby.normalizeServer(emby.serverUrl))
                    }.getOrNull()
                }
                if (emby.token.isNotBlank() && emby.userId.isNotBlank()) {
                    val candidate = runCatching {
                        EmbyAccount(
                            graph.emby.normalizeServer(emby.serverUrl),
                            emby.userId.trim().take(64),
                            emby.token,
                            emby.username.take(64),
                            emby.username.trim().take(64),
                            pinned?.origin,
                            pinned?.pin,
                        )
                    }.getOrNull()
                    if (candidate == null) {
                        outcomes.invalid.add("media library")
                        null
                    } else {
                        var account = candidate
                        var failure: Throwable? = null
                        // The thrown error is captured so a failure on the first attempt can be
                        // offered for certificate trust. The retry captures nothing, so there is
                        // at most one prompt per service.
                        var r = probe("Emby", candidate.serverUrl, EMBY_AUTH_STATUSES) {
                            try {
                                graph.emby.verify(account)
                            } catch (e: Throwable) {
                                failure = e
                                throw e
                            }
                        }
                        // A TLS failure may be fixed by trusting the server's certificate.
                        if (r is Probe.Down && failure != null) {
                            val trust = askToTrust(candidate.serverUrl, failure!!)
                            if (trust != null) {
                                account = candidate.copy(certOrigin = trust.origin, certPin = trust.pin)
                                r = probe("Emby", candidate.serverUrl, EMBY_AUTH_STATUSES) {
                                    graph.emby.verify(account)
                                }
                            }
                        }
                        when (r) {
                            is Probe.Ok -> r.value
                            Probe.Down -> {
                                outcomes.unreachable.add("media library")
                                embyUnverified = true
                                account
                            }
                            is Probe.Rejected -> {
                                val kept = graph.accounts.currentEmby()?.takeIf {
                                    it.userId == candidate.userId &&
                                        ownedKeys.contains(PortalBinding.embyKey(it.userId))
                                }
                                (if (kept != null) outcomes.keptRejected else outcomes.rejected)
                                    .add("media library")
                                kept
                            }
                            Probe.Invalid -> {
                                outcomes.invalid.add("media library")
                                null
                            }
                        }
                    }
                } else {
                    val server = runCatching { graph.emby.normalizeServer(emby.serverUrl) }.getOrNull()
                    val login = emby.username.trim()
                    // A previous sign-in is reused only on the same normalized server and only if
                    // this binding owns it. A stored login must match case-insensitively, and a
                    // blank stored login needs a confirmed same customer.
                    val reusable = graph.accounts.currentEmby()?.takeIf {
                        it.serverUrl == server &&
                            ownedKeys.contains(PortalBinding.embyKey(it.userId)) &&
                            if (it.login.isNotBlank()) {
                                login.isNotBlank() && it.login.equals(login, ignoreCase = true)
                            } else {
                                sameCustomer
                            }
                    }
                    var failure: Throwable? = null
                    var r = probe("Emby", emby.serverUrl, EMBY_AUTH_STATUSES) {
                        try {
                            graph.emby.signIn(emby, pinned)
                        } catch (e: Throwable) {
                            failure = e
                            throw e
                        }
                    }
                    if (r is Probe.Down && failure != null) {
                        val trust = askToTrust(emby.serverUrl, failure!!)
                        if (trust != null) {
                            r = probe("Emby", emby.serverUrl, EMBY_AUTH_STATUSES) {
                                graph.emby.signIn(emby, trust)
                            }
                        }
                    }
                    when (r) {
                        is Probe.Ok -> r.value
                        Probe.Down -> {
                            (if (reusable != null) outcomes.kept else outcomes.omitted).add("media library")
                            reusable
                        }
                        is Probe.Rejected -> {
                            (if (reusable != null) outcomes.keptRejected else outcomes.rejected)
                                .add("media library")
                            reusable
                        }
                        Probe.Invalid -> {
                            outcomes.invalid.add("media library")
                            null
                        }
                    }
                }
            }

        // Entries without a positive product id are skipped here. Duplicates among them are caught
        // after merging.
        val productKeys = response.cloudtvs
            .filter { it.productId > 0 }
            .map { "${it.serviceId}:${it.productId}" }
        check(productKeys.toSet().size == productKeys.size) {
            "Portal returned duplicate CloudTV services (same service and product id)"
        }
        val claimedKeys = mutableSetOf<String>()
        val keptCloudTv = mutableListOf<CloudTvAccount>()
        val cloudTvAccounts = response.cloudtvs.flatMap { tv ->
            check(tv.serviceId.isNotBlank() && tv.serviceId.length <= 256) {
                "Portal returned an incomplete CloudTV service"
            }
            check(!(tv.username.isBlank() || tv.password.isBlank())) {
                "Portal returned a CloudTV service without credentials"
            }
            val trimmedCdn = tv.cdnBase.trim()
            val cdnBase = (
                if (trimmedCdn.isEmpty()) {
                    ""
                } else if (!trimmedCdn.contains("://")) {
                    "https://$trimmedCdn"
                } else {
                    trimmedCdn
                }
                ).trimEnd('/')
            check(!(cdnBase.isNotBlank() && httpsOnlyOrEmpty(cdnBase).isBlank())) {
                "Portal returned a non-https CloudTV CDN base"
            }
            val rawLabel = tv.label.ifBlank { response.name }.take(64)
            val label = rawLabel.ifBlank { "TV service" }
            val r = probe("CloudTV") { graph.cloudTv.signIn(tv, rawLabel, cdnBase) }
            when (r) {
                is Probe.Ok -> listOf(r.value)
                Probe.Down, is Probe.Rejected -> {
                    // Keep matching services this portal already owns.
                    val kept = graph.accounts.currentCloudTvAccounts().filter { account ->
                        account.serviceId == tv.serviceId &&
                            (tv.productId <= 0 || account.productId == tv.productId) &&
                            tv.username.isNotBlank() &&
                            account.userId == tv.username &&
                            account.password == tv.password &&
                            (cdnBase.isBlank() || account.cdnBase == cdnBase) &&
                            ownedKeys.contains(account.key) &&
                            claimedKeys.add(account.key)
                    }
                    when {
                        kept.isNotEmpty() && r is Probe.Rejected -> outcomes.keptRejected.add(label)
                        kept.isNotEmpty() -> outcomes.kept.add(label)
                        r is Probe.Rejected -> outcomes.rejected.add(label)
                        else -> outcomes.omitted.add(label)
                    }
                    keptCloudTv += kept
                    emptyList()
                }
                Probe.Invalid -> {
                    outcomes.invalid.add(label)
                    emptyList()
                }
            }
        }
        val newCloudTvKeys = cloudTvAccounts.map { it.key }.toSet()
        // A freshly signed-in account replaces a kept one with the same key.
        val allCloudTv = cloudTvAccounts + keptCloudTv.filter { !newCloudTvKeys.contains(it.key) }
        val cloudTvKeys = allCloudTv.map { it.key }
        check(cloudTvKeys.toSet().size == allCloudTv.size) {
            "Portal returned duplicate CloudTV services (same service and product id)"
        }

        // With nothing to save, the first message applies only when no failure was recorded. A
        // kept or unreachable Xtream service always yields an account, so it never reaches this
        // point.
        if (xtreamAccounts.isEmpty() && embyAccount == null && allCloudTv.isEmpty()) {
            if (outcomes.rejected.isEmpty() &&
                outcomes.omitted.isEmpty() &&
                outcomes.invalid.isEmpty() &&
                outcomes.inactive.isEmpty()
            ) {
                error("Portal returned no services for this code")
            }
            error("None of the services for this code could be set up: ${outcomes.summary()} Contact your provider.")
        }

        // Tokens over 8192 characters are dropped as blank. A blank refresh token in add-only mode
        // falls back to the stored one.
        val deviceToken = (sync?.deviceToken ?: "").let { if (it.length > 8192) "" else it }
        val refreshToken = response.refreshToken
            .let { if (it.length > 8192) "" else it }
            .ifBlank { if (addOnly) current?.effectiveRefreshToken ?: "" else "" }
        // Add-only pairing without a new device token keeps the stored device token.
        val keepDevice = addOnly && deviceToken.isBlank() && current != null

        val pairedKeys = xtreamAccounts.map { it.key } +
            allCloudTv.map { it.key } +
            (embyAccount?.let { listOf(PortalBinding.embyKey(it.userId)) } ?: emptyList())
        // Full pairing replaces the owned keys. Add-only merges them, dropping older Emby keys
        // only when a new Emby account is paired.
        val newOwned = if (!addOnly) {
            pairedKeys
        } else {
            ((current?.ownedAccountKeys ?: emptyList())
                .filter { !(embyAccount != null && PortalBinding.isEmbyKey(it)) } + pairedKeys)
                .distinct()
        }
        val ownedSet = newOwned.toSet()
        val previousOwned = current?.ownedAccountKeys?.toSet() ?: emptySet()

        for (account in allCloudTv) {
            val found = graph.accounts.findCloudTv(account.key)
            // A stored CloudTV account the previous binding didn't own was added by the user, so
            // pairing refuses to take it over.
            check(!(found != null && !previousOwned.contains(account.key))) {
                "A CloudTV service from the portal conflicts with one you added yourself. Remove it in Settings, then pair again."
            }
        }

        // Read again just before saving. The replaced account is handed over only when its key is
        // not in the new owned set.
        val currentEmbyNow = graph.accounts.currentEmby()
        val replacedEmbyKey = currentEmbyNow?.let { PortalBinding.embyKey(it.userId) }
        val embyReplaced = currentEmbyNow != null &&
            (embyAccount == null || currentEmbyNow.userId != embyAccount.userId)

        // Cancellation is honoured up to this point. Once saving starts, both writes complete
        // together.
        coroutineContext.ensureActive()
        // Store the services and the binding together, even if the caller goes away.
        withContext(NonCancellable) {
            graph.accounts.savePaired(
                xtream = xtreamAccounts,
                cloudTv = allCloudTv,
                emby = embyAccount,
                embyUnverified = embyUnverified,
                replacedEmby = if (embyReplaced && !ownedSet.contains(replacedEmbyKey)) currentEmbyNow else null,
            )
            graph.portal.save(
                portalBase = portal,
                portalId = portalId,
                customerRef = customerRef,
                deviceToken = deviceToken,
                keepDeviceToken = keepDevice,
                refreshToken = refreshToken,
                ownedAccountKeys = newOwned,
                sync = sync,
                branding = branding,
                previous = current,
                expected = if (addOnly) expected else null,
            )
        }

        // The data is already saved. Cancellation here only skips the status, notice and callback.
        coroutineContext.ensureActive()
        val names = mutableListOf<String>()
        for (account in xtreamAccounts) {
            names.add(account.displayName.ifBlank { "TV service" })
        }
        for (account in allCloudTv) {
            names.add(account.displayName.ifBlank { "TV service" })
        }
        if (embyAccount != null) {
            names.add("media library")
        }
        setStatus(
            "Configured: ${names.joinToString(", ")}." +
                (if (outcomes.isEmpty()) "" else " ${outcomes.summary()}"),
        )
        // Failures take priority in the home notice. A successful full pairing clears it.
        graph.homeNotice.value = when {
            !outcomes.isEmpty() -> outcomes.summary()
            addOnly -> "Added from your provider: ${names.distinct().joinToString(", ")}."
            else -> null
        }
        // Any rejected, invalid or inactive service clears the pending additions instead of
        // checking for more.
        if (outcomes.rejected.isEmpty() && outcomes.invalid.isEmpty() && outcomes.inactive.isEmpty()) {
            graph.recheckPortalAdditions()
        } else {
            graph.portalAdditions.value = null
        }
        onDone()
    }
}
