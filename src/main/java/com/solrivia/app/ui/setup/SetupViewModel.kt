/*
 * Holds the setup screens' Compose state and runs each sign-in flow: Xtream, Emby direct, Emby
 * Connect by password or PIN, provider pairing codes and activation codes. Most actions go through
 * run, which sets busy, clears error, and turns any thrown exception into the error text. Emby
 * steps go through withCertPrompt or askToTrust, which suspend on a CompletableDeferred until the
 * dialog calls trustEmbyCertificate or cancelEmbyCertificate. Pairing goes through pairWith: it
 * probes each service the portal returns, sorts the results into PairOutcomes, then saves the
 * accounts and the portal binding together. Finally it sets status and the home notice.
 */
package com.solrivia.app.ui.setup

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solrivia.app.AppGraph
import com.solrivia.app.core.ConnectTrace
import com.solrivia.app.core.CredentialsRejectedException
import com.solrivia.app.core.Outcome
import com.solrivia.app.data.accounts.CloudTvAccount
import com.solrivia.app.data.accounts.EmbyAccount
import com.solrivia.app.data.accounts.XtreamAccount
import com.solrivia.app.data.diag.DiagLog
import com.solrivia.app.data.emby.ConnectAuth
import com.solrivia.app.data.emby.EmbyCertInfo
import com.solrivia.app.data.emby.EmbyCertTrust
import com.solrivia.app.data.emby.EmbyTls
import com.solrivia.app.data.emby.ServerChoice
import com.solrivia.app.data.emby.serverChoicesFor
import com.solrivia.app.data.portal.PortalBinding
import com.solrivia.app.data.provider.PairDeviceInfo
import com.solrivia.app.data.provider.PairResponse
import com.solrivia.app.data.xtream.XtreamAccountInactiveException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import retrofit2.HttpException

/** ViewModel for onboarding + pairing-mode backend URI entry. */
class SetupViewModel(internal val graph: AppGraph, initialTab: Int = -1) : ViewModel() {
    // IPTV (Xtream) tab fields
    var tab by mutableStateOf(initialTab)   // 0 Xtream, 1 Emby, 2 TV Lineup
    /**
     * True while a launched action runs; run and startPinLogin set it at the start and clear it in
     * finally.
     */
    var busy by mutableStateOf(false)
    /**
     * Message shown after a failed action; run sets it from the thrown exception's message, or
     * "Failed" when there is none.
     */
    var error by mutableStateOf<String?>(null)
    /**
     * Summary that pairWith writes after a successful pairing.
     */
    var status by mutableStateOf<String?>(null)
    /**
     * Raw Xtream inputs; loginXtream trims the server, user and password but passes the label as
     * typed.
     */
    var xtServer by mutableStateOf("")
    var xtUser by mutableStateOf("")
    var xtPass by mutableStateOf("")
    var xtLabel by mutableStateOf("")

    // Emby tab fields
    var embyMode by mutableStateOf(1)        // default to Emby Connect
    /**
     * Which Emby Connect sign-in form is shown; only the UI reads it.
     */
    var connectMethod by mutableStateOf<String?>(null)   // null / "password" / "pin"
    var embyServer by mutableStateOf("")
    var embyUser by mutableStateOf("")
    var embyPass by mutableStateOf("")
    /**
     * Non-null only while Emby Connect has several linked servers to choose from; afterConnectAuth
     * sets it and chooseConnectServer or cancelPin clears it.
     */
    var connectChoices by mutableStateOf<List<ServerChoice>?>(null)
    /**
     * PIN to show while startPinLogin waits for it to be confirmed; cleared when the wait ends,
     * fails or is cancelled.
     */
    var pinCode by mutableStateOf<String?>(null)
    /**
     * Emby Connect auth kept between afterConnectAuth and the user's server pick in
     * chooseConnectServer.
     */
    private var pendingConnect: ConnectAuth? = null
    /**
     * The one active PIN wait; startPinLogin cancels the previous one before launching.
     */
    private var pinJob: Job? = null

    // TV Lineup (pairing code) fields
    var portalUrl by mutableStateOf("")
    /**
     * Code typed for the provider portal; pairProvider trims it before pairing.
     */
    var pairCode by mutableStateOf("")

    // Service-provider activation code
    var activationCode by mutableStateOf("")
    // One guard for "Add services from your provider": this screen starts it at most once,
    // and only one run may be active at a time across the app.
    private var portalAddStarted = false

    /** Advanced: manually configure the Provider portal. Default: derived from the panel. */
    var showManualPortal by mutableStateOf(false)

    /**
     * Read through on each access, so it follows the resolver's current state.
     */
    val resolverEnabled: Boolean
        get() = graph.resolver.isEnabled

    /**
     * Shared wrapper for user actions. require/check failures inside block become the error text,
     * and busy is reset whatever happens. Several overlapping calls each set and clear busy on
     * their own.
     */
    private fun run(block: suspend () -> Unit) {
        viewModelScope.launch {
            busy = true; error = null
            // Catches every Throwable, so a failed require shows its message, e.g. "Fill in all
            // fields".
            try { block() } catch (t: Throwable) { error = t.message ?: "Failed" }
            finally { busy = false }
        }
    }

    /**
     * Launched directly rather than through run, so changing the font scale never touches busy or
     * error.
     */
    fun setFontScale(scale: Float) {
        viewModelScope.launch { graph.settings.setFontScale(scale) }
    }


    /**
     * onDone runs only after the login and the forced catalog refresh both return without
     * throwing.
     */
    fun loginXtream(onDone: () -> Unit) = run {
        // require throws IllegalArgumentException, which run turns into the error text before
        // anything is sent.
        require(xtServer.isNotBlank() && xtUser.isNotBlank() && xtPass.isNotBlank()) { "Fill in all fields" }
        // Server, user and password are trimmed; the label is passed as typed.
        graph.login(xtServer.trim(), xtUser.trim(), xtPass.trim(), xtLabel)
        // Fetch + cache the catalog before onboarding proceeds.
        graph.library.refresh(force = true)
        // Skipped when login or refresh throws, so onboarding does not advance on failure.
        onDone()
    }

    /**
     * Subscribe with the built-in service: connect to whichever built-in host answers
     * first, using the built-in login.
     */
    fun loginXtreamBuiltIn(servers: List<String>, onDone: () -> Unit) = run {
        // Unlike loginXtream, the password is not trimmed here and no blank check is made first.
        graph.loginWithBuiltIn(servers, xtUser.trim(), xtPass)
        // Same post-login contract as loginXtream: force the catalog fetch, then provision
        // the provider portal.
        graph.library.refresh(force = true)
        // Runs after the catalog refresh; a failure here still leaves the account logged in but
        // skips onDone.
        graph.autoProvisionPortal()
        // Reached only when login, refresh and portal provisioning all returned.
        onDone()
    }

    /** The certificate the operator must currently decide on, shown by the setup dialog. */
    var embyCertPrompt by mutableStateOf<EmbyCertInfo?>(null)
    /**
     * HTTP statuses that count as a rejected Emby sign-in in probe. Any other HTTP error counts as
     * the server being down.
     */
    private val EMBY_AUTH_STATUSES = setOf(401)
    /**
     * Pending answer for the current certificate prompt; null when no prompt is open.
     */
    private var embyCertDecision: CompletableDeferred<Boolean>? = null

    /**
     * Trust-on-first-use offer for a server whose certificate failed validation: the
     * certificate is shown to the operator, who decides whether to accept it. Returns the
     * trust to pin, or null to decline. Only certificate failures are ever offered, and
     * nothing is pinned until the operator says yes.
     */
    private suspend fun askToTrust(serverUrl: String, failure: Throwable): EmbyCertTrust? {
        // Errors that are not certificate failures are never offered for trust, so callers can
        // pass any exception.
        if (!EmbyTls.isCertificateFailure(failure)) return null
        // The details come from AskToTrustInfoBlock on the IO dispatcher. A null result ends the
        // offer without showing a dialog.
        val info = withContext(Dispatchers.IO) { AskToTrustInfoBlock(this@SetupViewModel, serverUrl)() } ?: return null
        // A new deferred per prompt; the dialog's buttons complete it through the two methods
        // below.
        val decision = CompletableDeferred<Boolean>()
        embyCertDecision = decision
        embyCertPrompt = info
        // Suspends until the operator answers. The finally clears the dialog state even when the
        // coroutine is cancelled while waiting.
        return try { if (decision.await()) info.trust else null }
        finally { embyCertPrompt = null; embyCertDecision = null }
    }

    /**
     * Does nothing when no prompt is open; a second answer to the same deferred is ignored by
     * complete.
     */
    fun trustEmbyCertificate() { embyCertDecision?.complete(true) }
    fun cancelEmbyCertificate() { embyCertDecision?.complete(false) }

    /**
     * Run [step] once against the normal trust path, and — only if it fails with a TLS
     * certificate problem — once more with the operator's explicit decision to trust the
     * presented certificate. Nothing else failing is intercepted; a declined prompt
     * rethrows the original error.
     */
    private suspend fun <T> withCertPrompt(serverUrl: String, step: suspend (EmbyCertTrust?) -> T): T =
        try { step(null) } catch (e: Exception) {
            // Cancellation is passed straight through, so leaving the screen never opens a trust
            // dialog.
            if (e is CancellationException) throw e
            // A non-certificate failure or a declined prompt rethrows the first attempt's
            // exception, not a new one.
            val trust = askToTrust(serverUrl, e) ?: throw e
            // Retried exactly once; if the trusted attempt also fails, that exception propagates
            // with no second prompt.
            step(trust)
        }

    /**
     * Signs in directly to the typed server and may offer to trust its certificate, then
     * reconciles the portal binding and calls onDone.
     */
    fun loginEmbyDirect(onDone: () -> Unit) = run {
        // The password must be non-blank before sending; all three fields are trimmed before use.
        require(embyServer.isNotBlank() && embyUser.isNotBlank() && embyPass.isNotBlank()) { "Fill in all fields" }
        val server = embyServer.trim()
        // The whole login is the retried step, so a pinned certificate applies only if the first
        // attempt failed on TLS.
        withCertPrompt(server) { trust -> graph.loginEmbyDirect(server, embyUser.trim(), embyPass.trim(), trust) }
        // Reconcile the portal binding so content follows the account.
        graph.reconcilePortalBinding()
        onDone()
    }

    /**
     * Password form of Emby Connect; authentication happens first, then the shared server-choice
     * tail.
     */
    fun loginEmbyConnect(onDone: () -> Unit) = run {
        require(embyUser.isNotBlank() && embyPass.isNotBlank()) { "Fill in all fields" }
        afterConnectAuth(graph.embyConnectAuthenticate(embyUser.trim(), embyPass.trim()), onDone)
    }

    /**
     * Shared tail of the Connect password and PIN paths. With one linked server it exchanges at
     * once and calls onDone; with several it only publishes the choices and returns. The user's
     * pick then continues in chooseConnectServer using pendingConnect.
     */
    private suspend fun afterConnectAuth(auth: com.solrivia.app.data.emby.ConnectAuth, onDone: () -> Unit) {
        // Stored before the server list is fetched, so chooseConnectServer can reuse this auth
        // later.
        pendingConnect = auth
        val servers = graph.emby.connectServers(auth)
        // check throws IllegalStateException, which reaches the error text through run or the PIN
        // catch.
        check(servers.isNotEmpty()) { "No servers are linked to this Emby Connect account" }
        // The offered choices come from serverChoicesFor, not directly from the raw server list.
        val choices = serverChoicesFor(servers)
        // Only the single-choice case signs in here; onDone waits for the user's pick in the
        // multi-choice case.
        if (choices.size == 1) {
            withCertPrompt(choices.first().address) { trust ->
                val chosen = choices.first()
                graph.loginEmbyConnectExchange(auth, chosen.accessKey, chosen.address, trust)
            }
            // Runs only when the exchange succeeded, with or without a trusted certificate.
            graph.reconcilePortalBinding()
            onDone()
        } else {
            // Several servers linked (e.g. a LAN address and a public URL): let the user pick.
            connectChoices = choices
        }
    }

    /**
     * Second half of the multi-server Connect flow; fails with "Sign in to Emby Connect again"
     * when no auth is pending.
     */
    fun chooseConnectServer(choice: ServerChoice, onDone: () -> Unit) = run {
        // checkNotNull throws IllegalStateException, shown through run's error handling.
        val auth = checkNotNull(pendingConnect) { "Sign in to Emby Connect again" }
        // Re-confirm the server is still linked before the exchange.
        withCertPrompt(choice.address) { trust ->
            val fresh = graph.emby.connectServers(auth).firstOrNull { it.accessKey == choice.accessKey }
                ?: throw IllegalStateException("That server is no longer linked to this Emby Connect account")
            // The access key comes from the freshly fetched entry, matched by its key, while the address
            // stays the one the user picked.
            graph.loginEmbyConnectExchange(auth, fresh.accessKey, choice.address, trust)
        }
        // Cleared only after a successful exchange, so after a failure the user can pick again.
        connectChoices = null; pendingConnect = null
        graph.reconcilePortalBinding()
        onDone()
    }

    /**
     * Not built on run: it must rethrow cancellation and must check which job is finishing before
     * clearing busy.
     */
    fun startPinLogin(onDone: () -> Unit) {
        // Cancelling first means only the newest PIN wait can finish sign-in.
        pinJob?.cancel()
        // The launched job is stored before its body runs, so the identity check in finally can
        // compare against it.
        pinJob = viewModelScope.launch {
            busy = true; error = null
            try {
                // Creates the PIN and a device id; both are needed for the wait below.
                val created = graph.connectPinCreate()
                pinCode = created.pin
                // Suspends until the PIN is confirmed; cancelPin or a new startPinLogin cancels it
                // here.
                val auth = graph.connectPinWait(created.deviceId, created.pin)
                pinCode = null
                // Same tail as the password path: the server-choice fork and the portal
                // reconciliation; onDone fires from whichever branch resolves.
                afterConnectAuth(auth, onDone)
            } catch (t: Throwable) {
                // Cancellation leaves error untouched and propagates.
                if (t is CancellationException) throw t
                // Other failures show their message, or "PIN sign-in failed", and hide the PIN.
                error = t.message ?: "PIN sign-in failed"; pinCode = null
            }
            finally { if (pinJob === coroutineContext[Job]) busy = false }
        }
    }

    /**
     * Cancelling the current job runs its finally with a matching job, so busy is cleared there.
     */
    fun cancelPin() { pinJob?.cancel(); pinCode = null; connectChoices = null }

    /** Pair with the provider portal using the entered pairing code. */
    fun pairProvider(onDone: () -> Unit) = run {
        // Clears any locally forced portal before the new code is used, even if pairing then
        // fails.
        graph.saveTvPortal(null, null)   // fresh code clears any locally-forced portal first
        // A full pair: the binding and its owned services are replaced, not merged.
        pairWithCode(portalUrl.trim(), pairCode.trim(), onDone)
    }

    /**
     * Guarded twice before any work starts. If the app-wide guard is already held, the error is
     * shown and portalAddStarted stays set, so this screen will not try again.
     */
    fun addFromPortal(onDone: () -> Unit) {
        if (portalAddStarted) return
        portalAddStarted = true
        // compareAndSet claims the app-wide flag atomically, so two screens cannot both start a
        // run.
        if (!graph.portalAddRunning.compareAndSet(false, true)) {
            error = "Already adding services from your provider."
            return
        }
        // The flag is released in finally only for runs that actually claimed it here.
        run {
            try {
                // Work is done by AddFromPortalBlock, which receives this ViewModel and onDone.
                AddFromPortalBlock(this, onDone)()
            } finally {
                graph.portalAddRunning.set(false)
            }
        }
    }

    /**
     * The blank check fails before ActivateWithCodeBlock is created.
     */
    fun activateWithCode(onDone: () -> Unit) = run {
        require(activationCode.isNotBlank()) { "Enter the activation code" }
        ActivateWithCodeBlock(this, onDone)()
    }

    /**
     * Full pairing with a typed code: addOnly is false and no expected binding is given.
     */
    internal suspend fun pairWithCode(portalBase: String, code: String, onDone: () -> Unit) {
        pairWith(portalBase, false, onDone) { graph.pairPortal(portalBase, code, it) }
    }

    // Pairing flow: it requests a pairing, checks the portal binding, and collects the Xtream,
    // Emby and CloudTV services the provider returned.
    internal suspend fun pairWith(
        portalBase: String,
        addOnly: Boolean,
        onDone: () -> Unit,
        expected: PortalBinding? = null,
        fetch: suspend (PairDeviceInfo) -> Outcome<PairResponse>,
    ) {
        // Device details go into the fetch, so one flow serves both code pairing and other fetch
        // sources.
        val info = graph.pairDeviceInfo()
        val response = when (val outcome = fetch(info)) {
            is Outcome.Ok -> outcome.value
            is Outcome.Err -> {
                // Wrapped so that a logging failure cannot replace the pairing error thrown next.
                runCatching {
                    DiagLog.i("Setup", "pair request to ${logHost(portalBase)} failed")
                }
                // Nothing is saved after a failed fetch; the thrown error comes from pairFailure.
                throw pairFailure(outcome)
            }
        }
        // Collects the label of each service whose probe did not simply succeed, for the status
        // and home notices.
        val outcomes = PairOutcomes()
        // Snapshot of the stored binding, used for ownership checks and as previous when saving.
        val current = graph.portal.currentNow()
        // An add-only run needs the binding to be unchanged since the caller read expected.
        // Otherwise error() throws IllegalStateException and nothing is saved.
        if (addOnly && (current == null || expected == null || !sameBinding(current, expected))) {
            error("Your provider sign-in changed while adding. Go back to Home and try again.")
        }

        // Normalized portal base; it is stored and compared with the canonical form of the current
        // base.
        val portal = graph.provider.normalizePortal(portalBase)
        val sync = graph.provider.syncOf(response)
        val branding = graph.provider.brandingOf(response)
        // Falls back to the normalized portal when the response has no id, capped at 128 chars.
        val portalId = response.portalId.ifBlank { portal }.take(128)
        // Empty when the response has no sync data.
        val customerRef = (sync?.customerRef ?: "").take(128)

        // The stored binding belongs to the same portal (and, outside add-only, the same customer).
        val samePortal = current != null &&
            canonicalPortal(current.portalBase) == canonicalPortal(portal) &&
            (addOnly || samePortalId(current.portalId, portalId) && current.customerRef == customerRef)
        // Only services owned by the same binding may be kept after a failed probe; any other
        // binding owns nothing here.
        val ownedKeys = if (samePortal) current!!.ownedAccountKeys else emptyList()
        // Outside add-only, a blank customer reference never counts as the same customer, even on
        // the same portal.
        val sameCustomer = samePortal && (addOnly || customerRef.isNotBlank())
        // Set only when the portal's Emby token could not be checked, and passed on to savePaired.
        var embyUnverified = false

        // Each portal Xtream entry becomes a probed, kept or dropped account; check aborts the
        // whole pairing on an incomplete entry.
        val xtreamAccounts = response.allXtreams().mapNotNull { x ->
            check(!(x.server.isBlank() || x.username.isBlank() || x.password.isBlank())) {
                "Portal returned an incomplete TV service"
            }
            // rawLabel is what is stored; label adds a "TV service" fallback for the outcome
            // messages only.
            val rawLabel = x.label.ifBlank { response.name }.take(64)
            val label = rawLabel.ifBlank { "TV service" }
            // Null when the server cannot be normalized or the account cannot be built, which
            // later counts as invalid.
            val candidate = runCatching {
                XtreamAccount(graph.xtream.normalizeServer(x.server), x.username, x.password)
            }.getOrNull()
            // Looks up an account already stored under the same key, to reuse its settings.
            val existing = candidate?.let { graph.accounts.findXtream(it.key) }
            // Probes with the raw server; Xtream probes have no auth statuses, so every HTTP error
            // counts as Down.
            val probed = when (val r = probe("Xtream", x.server) {
                graph.xtream.login(x.server, x.username, x.password)
            }) {
                is Probe.Ok -> r.value
                // An unreachable service is still added when its account can be built, keeping the
                // stored account's live format and catalog key.
                Probe.Down -> if (candidate == null) {
                    outcomes.invalid.add(label)
                    null
                } else {
                    // Marked unreachable but still returned, so it is saved and checked again when
                    // opened.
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
                    // A rejection with a reason comes from XtreamAccountInactiveException and is
                    // reported as inactive, not added.
                    if (r is Probe.Rejected && r.reason != null) {
                        outcomes.inactive.add(label)
                        null
                    } else {
                        // Keep a service this portal already owns when the provider turns it down.
                        val kept = existing?.takeIf { ownedKeys.contains(it.key) }
                        // Kept services go to keptRejected; others count as rejected or invalid,
                        // according to the probe result.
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
            // Each surviving account gets the portal's raw label and a resolved catalog key.
            probed?.let { account ->
                val catalogKey = if (account === existing) {
                    // For a kept stored account, its own catalog key wins and the portal's is the
                    // fallback.
                    existing.catalogKey.ifBlank { x.catalogKey }
                } else {
                    // For a fresh account the portal's key wins, then the account's, then the
                    // stored account's, else empty.
                    x.catalogKey.ifBlank { account.catalogKey.ifBlank { existing?.catalogKey ?: "" } }
                }
                account.copy(label = rawLabel, catalogKey = catalogKey)
            }
        }

        // The Emby account stored right now, before this pairing changes anything.
        val currentEmby = graph.accounts.currentEmby()
        // True when an Emby account exists that the current binding does not own, including when
        // there is no binding.
        val userOwnsEmby = currentEmby != null &&
            current?.ownedAccountKeys?.contains(PortalBinding.embyKey(currentEmby.userId)) != true
        // The portal's Emby entry is skipped when it has no server, or in add-only mode when the
        // user set up Emby themselves.
        val embyAccount: EmbyAccount? = response.emby
            ?.takeIf { !(it.serverUrl.isBlank() || addOnly && userOwnsEmby) }
            ?.let { emby ->
                val savedTrust = EmbyTls.trustFor(graph.accounts.currentEmby())
                // A saved certificate pin is reused only when its origin equals the origin of the
                // portal's normalized server.
                val pinned = savedTrust?.takeIf {
                    it.origin == runCatching {
                        EmbyTls.origin(graph.emby.normalizeServer(emby.serverUrl))
                    }.getOrNull()
                }
                // With a token and user id the portal hands over a ready session; otherwise the
                // username-only branch below is used.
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
                    // An account that cannot be built is invalid; no probe is made.
                    if (candidate == null) {
                        outcomes.invalid.add("media library")
                        null
                    } else {
                        // var so a trusted-certificate copy can replace it before the retry.
                        var account: EmbyAccount = candidate
                        var failure: Throwable? = null
                        // failure captures the raw exception, because probe returns only a
                        // classification.
                        var r = probe("Emby", candidate.serverUrl, EMBY_AUTH_STATUSES) {
                            try {
                                graph.emby.verifyToken(account)
                            } catch (e: Throwable) {
                                failure = e
                                throw e
                            }
                        }
                        // A TLS failure may be fixed by trusting the server's certificate.
                        if (r is Probe.Down && failure != null) {
                            // askToTrust returns null for non-certificate failures, so only TLS
                            // problems lead to a retry.
                            val trust = askToTrust(candidate.serverUrl, failure!!)
                            if (trust != null) {
                                // The retry pins the operator's chosen certificate on a copy of
                                // the candidate.
                                account = candidate.copy(trustedCertOrigin = trust.origin, trustedCertPin = trust.pin)
                                r = probe("Emby", candidate.serverUrl, EMBY_AUTH_STATUSES) {
                                    graph.emby.verifyToken(account)
                                }
                            }
                        }
                        // Rejected here means only HTTP 401 or a credentials rejection, as probe
                        // classifies them.
                        when (r) {
                            is Probe.Ok -> r.value
                            // Added anyway, marked unverified for savePaired.
                            Probe.Down -> {
                                outcomes.unreachable.add("media library")
                                embyUnverified = true
                                account
                            }
                            is Probe.Rejected -> {
                                // The stored Emby account is kept only for the same user id and
                                // only when the binding owns its key.
                                val kept = graph.accounts.currentEmby()?.takeIf {
                                    it.userId == candidate.userId &&
                                        ownedKeys.contains(PortalBinding.embyKey(it.userId))
                                }
                                (if (kept != null) outcomes.keptRejected else outcomes.rejected)
                                    .add("media library")
                                // Null when nothing qualifies, so no Emby account is paired.
                                kept
                            }
                            // Malformed input drops the media library and reports it as invalid.
                            Probe.Invalid -> {
                                outcomes.invalid.add("media library")
                                null
                            }
                        }
                    }
                } else {
                    // Null when the server cannot be normalized, so reusable can never match.
                    val server = runCatching { graph.emby.normalizeServer(emby.serverUrl) }.getOrNull()
                    val login = emby.username.trim()
                    // A stored Emby account may stand in when verification fails: same server,
                    // owned by this binding, and the same login or the same customer.
                    val reusable = graph.accounts.currentEmby()?.takeIf {
                        it.serverUrl == server &&
                            ownedKeys.contains(PortalBinding.embyKey(it.userId)) &&
                            if (it.login.isNotBlank()) {
                                // Login names are compared ignoring case, and a blank portal
                                // username never matches a stored login.
                                login.isNotBlank() && it.login.equals(login, ignoreCase = true)
                            } else {
                                sameCustomer
                            }
                    }
                    // Same capture pattern as the token branch, for a possible certificate retry.
                    var failure: Throwable? = null
                    // The first attempt goes through pairEmbyVerifyDirect with any pin saved
                    // earlier.
                    var r = probe("Emby", emby.serverUrl, EMBY_AUTH_STATUSES) {
                        try {
                            pairEmbyVerifyDirect(emby, pinned)
                        } catch (e: Throwable) {
                            failure = e
                            throw e
                        }
                    }
                    // Only a Down result with a captured exception can lead to a trust prompt.
                    if (r is Probe.Down && failure != null) {
                        val trust = askToTrust(emby.serverUrl, failure!!)
                        if (trust != null) {
                            r = probe("Emby", emby.serverUrl, EMBY_AUTH_STATUSES) {
                                // The retry goes through verifyEmbyDirect with the newly accepted
                                // trust.
                                verifyEmbyDirect(emby, trust)
                            }
                        }
                    }
                    when (r) {
                        is Probe.Ok -> r.value
                        // Without a reusable account the media library is omitted and the user is
                        // told to reconnect it in Settings.
                        Probe.Down -> {
                            (if (reusable != null) outcomes.kept else outcomes.omitted).add("media library")
                            // Null when nothing is reusable, so no Emby account is paired.
                            reusable
                        }
                        is Probe.Rejected -> {
                            (if (reusable != null) outcomes.keptRejected else outcomes.rejected)
                                .add("media library")
                            // Same keep-or-drop rule as Down, but reported as a rejection.
                            reusable
                        }
                        // Malformed portal data is reported as invalid whether or not a reusable
                        // account exists.
                        Probe.Invalid -> {
                            outcomes.invalid.add("media library")
                            null
                        }
                    }
                }
            }

        // Only entries with a positive product id count in the duplicate check; entries without
        // one are never compared.
        val productKeys = response.cloudtvs
            .filter { it.productId > 0 }
            .map { "${it.serviceId}:${it.productId}" }
        // A repeated service-and-product pair aborts pairing, e.g. two "tv1:5" entries.
        check(productKeys.toSet().size == productKeys.size) {
            "Portal returned duplicate CloudTV services (same service and product id)"
        }
        // Keys of stored accounts already kept for earlier entries; add returns false for a
        // repeat, so one stored account is kept once at most.
        val claimedKeys = mutableSetOf<String>()
        // Stored accounts kept after failed probes, merged after the loop.
        val keptCloudTv = mutableListOf<CloudTvAccount>()
        // Each CloudTV entry gives one new account, zero, or the stored accounts kept in its
        // place.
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
                    // An explicit scheme is kept as given; the check below then filters it.
                    trimmedCdn
                }
                ).trimEnd('/')
            // A non-empty base for which httpsOnlyOrEmpty returns blank aborts the whole pairing.
            check(!(cdnBase.isNotBlank() && httpsOnlyOrEmpty(cdnBase).isBlank())) {
                "Portal returned a non-https CloudTV CDN base"
            }
            // Stored label and message label follow the same fallbacks as for Xtream.
            val rawLabel = tv.label.ifBlank { response.name }.take(64)
            val label = rawLabel.ifBlank { "TV service" }
            // No server or auth statuses are passed, so no connection trace is kept and HTTP
            // errors count as Down.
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
                        // The first matching case decides which group the label goes into; a kept
                        // service beats a plain rejection.
                        kept.isNotEmpty() && r is Probe.Rejected -> outcomes.keptRejected.add(label)
                        kept.isNotEmpty() -> outcomes.kept.add(label)
                        r is Probe.Rejected -> outcomes.rejected.add(label)
                        else -> outcomes.omitted.add(label)
                    }
                    // Kept accounts are collected separately so that fresh sign-ins can replace
                    // them by key below.
                    keptCloudTv += kept
                    // A failed probe contributes no fresh account, only any kept ones.
                    emptyList()
                }
                // Invalid input keeps nothing, even an owned account.
                Probe.Invalid -> {
                    outcomes.invalid.add(label)
                    emptyList()
                }
            }
        }
        // Keys of accounts that signed in successfully in this run.
        val newCloudTvKeys = cloudTvAccounts.map { it.key }.toSet()
        // A kept account is dropped when a fresh account has the same key.
        val allCloudTv = cloudTvAccounts + keptCloudTv.filter { !newCloudTvKeys.contains(it.key) }
        val cloudTvKeys = allCloudTv.map { it.key }
        // Catches duplicate keys among the fresh accounts themselves, which the earlier product-id
        // check does not cover.
        check(cloudTvKeys.toSet().size == allCloudTv.size) {
            "Portal returned duplicate CloudTV services (same service and product id)"
        }

        // Nothing to save. If no group records a dropped service, the portal simply sent none;
        // otherwise the error lists why each was dropped.
        if (xtreamAccounts.isEmpty() && embyAccount == null && allCloudTv.isEmpty()) {
            if (outcomes.rejected.isEmpty() &&
                outcomes.omitted.isEmpty() &&
                outcomes.invalid.isEmpty() &&
                outcomes.inactive.isEmpty()
            ) {
                error("Portal returned no services for this code")
            }
            // The message ends with outcomes.summary(), e.g. one sentence per rejected or invalid
            // group.
            error("None of the services for this code could be set up: ${outcomes.summary()} Contact your provider.")
        }

        // Tokens over 8192 chars are treated as absent.
        val deviceToken = (sync?.deviceToken ?: "").let { if (it.length > 8192) "" else it }
        val refreshToken = response.refreshToken
            .let { if (it.length > 8192) "" else it }
            .ifBlank { if (addOnly) current?.effectiveRefreshToken ?: "" else "" }
        // Tells portal.save to keep the stored device token rather than clear it.
        val keepDevice = addOnly && deviceToken.isBlank() && current != null

        // Keys of every service saved by this run, with Emby under its user-id key.
        val pairedKeys = xtreamAccounts.map { it.key } +
            allCloudTv.map { it.key } +
            (embyAccount?.let { listOf(PortalBinding.embyKey(it.userId)) } ?: emptyList())
        // A full pair owns exactly what it saved. An add-only run merges into the old owned set,
        // dropping old Emby keys only when a new Emby account comes in. E.g. [x1, emby:u1] plus
        // [x2, emby:u2] gives [x1, x2, emby:u2].
        val newOwned = if (!addOnly) {
            pairedKeys
        } else {
            ((current?.ownedAccountKeys ?: emptyList())
                .filter { !(embyAccount != null && PortalBinding.isEmbyKey(it)) } + pairedKeys)
                .distinct()
        }
        // Used to decide whether a replaced Emby account is still owned afterwards.
        val ownedSet = newOwned.toSet()
        // Owned keys before this run, used in the conflict check below.
        val previousOwned = current?.ownedAccountKeys?.toSet() ?: emptySet()

        // A stored CloudTV account with the same key that the binding did not already own blocks
        // pairing before anything is saved.
        for (account in allCloudTv) {
            val found = graph.accounts.findCloudTv(account.key)
            check(!(found != null && !previousOwned.contains(account.key))) {
                "A CloudTV service from the portal conflicts with one you added yourself. Remove it in Settings, then pair again."
            }
        }

        // Read again just before saving, as the trust prompts above may have taken time.
        val currentEmbyNow = graph.accounts.currentEmby()
        val replacedEmbyKey = currentEmbyNow?.let { PortalBinding.embyKey(it.userId) }
        // Replaced when Emby exists and this pairing brings none or a different user.
        val embyReplaced = currentEmbyNow != null &&
            (embyAccount == null || currentEmbyNow.userId != embyAccount.userId)

        // A cancel before this point saves nothing.
        coroutineContext.ensureActive()
        // Store the services and the binding together, even if the caller goes away.
        withContext(NonCancellable) {
            // The old Emby account is passed as replaced only when its key is not in the new owned
            // set.
            graph.accounts.savePaired(
                xtream = xtreamAccounts,
                cloudTv = allCloudTv,
                emby = embyAccount,
                embyUnverified = embyUnverified,
                replacedEmby = if (embyReplaced && !ownedSet.contains(replacedEmbyKey)) currentEmbyNow else null,
            )
            // Saved after the accounts; in add-only mode expected is passed along with the
            // previous binding.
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

        // A cancel during the save leaves the data stored but skips the status, notices and
        // onDone.
        coroutineContext.ensureActive()
        // Builds the list of configured service names, with "TV service" as the fallback.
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
        // Outcome sentences are added only when some group is non-empty.
        status = (
            "Configured: ${names.joinToString(", ")}." +
                (if (outcomes.isEmpty()) "" else " ${outcomes.summary()}")
        )
        // The outcome summary takes priority; a clean add-only run lists the added names, and a
        // clean full pair clears the notice.
        graph.homeNotice.value = when {
            !outcomes.isEmpty() -> outcomes.summary()
            addOnly -> "Added from your provider: ${names.distinct().joinToString(", ")}."
            else -> null
        }
        // Rechecks for new portal services only when nothing was rejected, invalid or inactive;
        // otherwise the pending additions are cleared.
        if (outcomes.rejected.isEmpty() && outcomes.invalid.isEmpty() && outcomes.inactive.isEmpty()) {
            graph.recheckPortalAdditions()
        } else {
            graph.portalAdditions.value = null
        }
        // Called last, after the save and all notices.
        onDone()
    }


    /** Runs [block], reporting a TLS certificate failure through [onCert]. */
    internal suspend fun <T> noteCert(onCert: (Throwable) -> Unit, block: suspend () -> T): T =
        try {
            // The result or exception of block passes through unchanged.
            block()
        } catch (e: Exception) {
            // onCert sees only certificate failures, never cancellations; the exception is always
            // rethrown afterwards.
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
        // Without a scheme the whole string is lowercased, path included.
        if (schemeEnd == -1) return trimmed.lowercase()
        val scheme = trimmed.substring(0, schemeEnd).lowercase()
        val afterScheme = trimmed.substring(schemeEnd + 3)
        val pathStart = afterScheme.indexOf('/')
        val authority = if (pathStart == -1) afterScheme else afterScheme.substring(0, pathStart)
        // Only the scheme and authority are lowercased; the path keeps its case.
        val hostPort = authority.lowercase()
        val path = if (pathStart == -1) "" else afterScheme.substring(pathStart)
        val port = when {
            scheme == "https" && hostPort.endsWith(":443") -> hostPort.dropLast(4)
            scheme == "http" && hostPort.endsWith(":80") -> hostPort.dropLast(3)
            else -> hostPort
        }
        // The path is kept verbatim, so trailing slashes inside it still matter.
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
        // Log label such as "Emby " followed by logHost's form of the server.
        val target = if (server != null) "$service ${logHost(server)}" else service
        // Traces the connection attempts to this host so a failure can say how they went.
        val watch = server?.let(::logHostName)?.let(graph.connectTrace::watch)
        // Catch clauses are tried in order, so an exception matching several gets the first one's
        // class.
        val result: Probe<T> = try {
            Probe.Ok(block())
        } catch (e: CancellationException) {
            // A cancellation of this coroutine propagates; only a timeout counts as Down.
            coroutineContext.ensureActive()
            // Only a timeout counts as Down; any other cancellation is rethrown after
            // ensureActive.
            if (e !is TimeoutCancellationException) throw e
            logProbeFailure(target, server, watch, e)
            Probe.Down
        } catch (e: HttpException) {
            logProbeFailure(target, server, watch, e)
            // With the default empty set every HTTP error counts as Down; Emby passes 401.
            if (e.code() in authStatuses) Probe.Rejected() else Probe.Down
        } catch (e: SerializationException) {
            logProbeFailure(target, server, watch, e)
            // A body that cannot be parsed counts as Down, not Invalid.
            Probe.Down
        } catch (e: CredentialsRejectedException) {
            // The server refused the details supplied.
            logProbeFailure(target, server, watch, e)
            // Reported with no reason, so an Xtream result counts as rejected rather than
            // inactive.
            Probe.Rejected()
        } catch (e: XtreamAccountInactiveException) {
            // Keeps the provider's message for an expired or disabled account.
            logProbeFailure(target, server, watch, e)
            // The message may be null, in which case the Xtream branch treats it like a plain
            // rejection.
            Probe.Rejected(e.message)
        } catch (e: IllegalStateException) {
            logProbeFailure(target, server, watch, e)
            // check/error failures inside block count as Down, while require failures count as
            // Invalid below.
            Probe.Down
        } catch (e: IllegalArgumentException) {
            logProbeFailure(target, server, watch, e)
            // Reported by the callers as "couldn't be set up from what the portal sent".
            Probe.Invalid
        } catch (e: Exception) {
            // Anything else counts as unreachable.
            logProbeFailure(target, server, watch, e)
            // Only Exception subclasses are caught; any other Throwable propagates.
            Probe.Down
        } finally {
            // Closed on every path, including rethrows.
            watch?.close()
        }
        // A cancellation still wins over a result that arrived late.
        coroutineContext.ensureActive()
        // Errors never escape except cancellations; every other failure returns one of the Probe
        // cases.
        return result
    }

    /**
     * Logs a failed sign-in check, adding how the connection attempts went when a [server]
     * was given.
     */
    private fun logProbeFailure(target: String, server: String?, watch: ConnectTrace.Watch?, e: Throwable) {
        // Null when no server was given; "no address" when there is no watch; null again when
        // describe fails.
        val via = server?.let {
            runCatching { watch?.describe() ?: "no address" }.getOrNull()
        }
        // Logging itself must never surface as a sign-in failure.
        runCatching {
            // The connection detail is added as "; via ..." only when present.
            DiagLog.i("Setup", "sign-in check failed ($target): ${failureChain(e)}${via?.let { "; via $it" }.orEmpty()}")
        }
    }

    /** Names of portals grouped by how pairing them went, for a single summary notice. */
    private class PairOutcomes {
        /**
         * Each list holds user-facing labels; one label can appear more than once if several
         * services share it.
         */
        val unreachable = mutableListOf<String>()
        val rejected = mutableListOf<String>()
        val kept = mutableListOf<String>()
        val keptRejected = mutableListOf<String>()
        val omitted = mutableListOf<String>()
        val invalid = mutableListOf<String>()
        val inactive = mutableListOf<String>()

        /**
         * True only when every group is empty; used to decide whether the status and home notice
         * mention outcomes.
         */
        fun isEmpty() = unreachable.isEmpty() && kept.isEmpty() && keptRejected.isEmpty() &&
            rejected.isEmpty() && omitted.isEmpty() && invalid.isEmpty() && inactive.isEmpty()

        /** One notice with a sentence for each group that isn't empty. */
        fun summary(): String = buildList {
            // Sentences follow this fixed order, and empty groups add nothing.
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

    /**
     * Result of one probe, which the pairing branches turn into an outcome group.
     */
    private sealed class Probe<out T> {
        class Ok<T>(val value: T) : Probe<T>()
        /** URL we can't turn into an HTTP(S) base -- malformed or a non-HTTP scheme. Distinct from
         *  [Down] (well-formed but silent) so the reason a probe fails is never ambiguous. */
        object Invalid : Probe<Nothing>()
        /** Backend replied with a failure we understand (401, or our JSON error body). [reason] is the
         *  backend's own message -- it's what the user should actually see. */
        data class Rejected(val reason: String? = null) : Probe<Nothing>()
        /**
         * Unreachable, timed out, or otherwise failed without a reason for rejection or invalid
         * input.
         */
        object Down : Probe<Nothing>()
    }
}
