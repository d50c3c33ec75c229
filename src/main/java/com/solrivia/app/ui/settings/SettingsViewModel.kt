package com.solrivia.app.ui.settings

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solrivia.app.AppGraph
import com.solrivia.app.core.Outcome
import com.solrivia.app.core.outcomeOf
import com.solrivia.app.data.accounts.CloudTvAccount
import com.solrivia.app.data.accounts.XtreamAccount
import com.solrivia.app.data.accounts.key
import com.solrivia.app.data.cloudtv.CtProfile
import com.solrivia.app.data.emby.ConnectAuth
import com.solrivia.app.data.emby.ConnectUser
import com.solrivia.app.data.emby.EmbyCertCheck
import com.solrivia.app.data.emby.EmbyCertInfo
import com.solrivia.app.data.emby.EmbyTls
import com.solrivia.app.data.emby.ServerChoice
import com.solrivia.app.data.epg.ExtraEpgData
import com.solrivia.app.data.portal.PortalBinding
import com.solrivia.app.data.update.UpdateManifest
import com.solrivia.app.data.xtream.XtUserInfo
import com.solrivia.app.playback.PictureMode
import com.solrivia.app.ui.common.formatBytes
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * Backs the Settings screen: account sign-out, Emby, EPG, cache and update actions.
 */
class SettingsViewModel(internal val graph: AppGraph) : ViewModel() {

    var updateStatus by mutableStateOf<String?>(null)
    var availableUpdate: UpdateManifest? by mutableStateOf(null)
    var busy by mutableStateOf(false)

    /** Result line for the Emby block. */
    var embyStatus by mutableStateOf<String?>(null)

    /** Servers linked to the Emby Connect account, offered for switching. */
    var serverChoices: List<ServerChoice>? by mutableStateOf(null)

    /** Error shown when the picture size could not be saved. */
    var pictureStatus by mutableStateOf<String?>(null)
        private set

    /** Result line for CloudTV profile actions. */
    var cloudTvStatus by mutableStateOf<String?>(null)

    /** The open profile picker: the account being switched and the profiles it offers. */
    var cloudTvProfilePick by mutableStateOf<Pair<CloudTvAccount, List<CtProfile>>?>(null)
        private set

    /** Per-account live user info, keyed by account key. */
    var accountInfo: Map<String, AccountInfo> by mutableStateOf(emptyMap())
        private set

    /** Outstanding loads, keyed by account, so a re-fetch replaces (not races) one in flight. */
    private val accountInfoJobs = mutableMapOf<String, Job>()

    var cacheBytes: Long? by mutableStateOf(null)
        private set
    var cacheStatus: String? by mutableStateOf(null)
        private set

    /** Set while the server certificate awaits the user's trust decision. */
    var embyCertPrompt: EmbyCertInfo? by mutableStateOf(null)

    /** Completed by the user's answer to the certificate prompt. */
    private var embyCertDecision: CompletableDeferred<Boolean>? = null

    /** Status after clearing channel history. */
    var historyStatus: String? by mutableStateOf(null)
        private set

    /** Watch-history clearing status, distinct so each action's confirmation reads cleanly. */
    var watchHistoryStatus: String? by mutableStateOf(null)
        private set

    /** Sign-out-everywhere status, surfaced if local data couldn't be fully cleared. */
    var signOutStatus: String? by mutableStateOf(null)
        internal set

    /** Removes a provider account and everything stored under its key. */
    internal suspend fun removeXtream(account: XtreamAccount) {
        graph.accounts.removeXtream(account.key)
        // Resume entries are matched by key prefix, while everything else below is removed by the
        // exact account key.
        graph.resume.removeWhere(account.resumeKeyPrefixes())
        graph.favorites.removeForAccount(account.key)
        graph.recentChannels.removeForAccount(account.key)
        graph.viewHistory.removeForAccount(account.key)
        graph.parental.removeForAccount(account.key)
        graph.categoryNames.removeForAccount(account.key)
        graph.extraEpgStore.forget(account.key)
        graph.engineOverrides.forget(account.key)
        graph.xtreamCatalog.forget(account.key)
        graph.liveChannels.forget(account.key)
        graph.xtreamGuides.forget(account.key)
        graph.resolverBlobs.remove(account.key)
        graph.forgetXtreamSource(account.key)
    }

    /**
     * Loads each account's live user info from its provider.
     */
    fun loadAccountInfo(accounts: List<XtreamAccount>, force: Boolean = false) {
        for (account in accounts) {
            // Keep an in-flight load going; a fresh fetch would just replace the same answer.
            if (!force && accountInfo[account.key] is AccountInfo.Loading) continue
            // Cancel any earlier load for this key before marking it Loading. A slower old request
            // then can't write its result over the new one.
            accountInfoJobs.remove(account.key)?.cancel()
            accountInfo = accountInfo + (account.key to AccountInfo.Loading)
            accountInfoJobs[account.key] = viewModelScope.launch {
                val result = outcomeOf { graph.xtream.accountInfo(account) }
                val state: AccountInfo = when (result) {
                    is Outcome.Ok -> AccountInfo.Ready(
                        info = result.value, fetchedAt = System.currentTimeMillis()
                    )
                    is Outcome.Err -> AccountInfo.Failed(result.message)
                }
                // Read accountInfo again here, not before the launch. Loads for other accounts may
                // have finished in between, and their entries must be kept.
                accountInfo = accountInfo + (account.key to state)
            }
        }
    }

    /** Removes a CloudTV account along with its parental and category settings. */
    private suspend fun removeCloudTv(account: CloudTvAccount) {
        graph.removeCloudTvAccount(account)
        // Parental and category settings are cleared here, next to the graph's own account
        // removal.
        graph.parental.removeForAccount(account.key)
        graph.categoryNames.removeForAccount(account.key)
    }

    /** Forgets the Emby server, its favorites and its VOD engine choice. */
    internal suspend fun removeEmby() {
        // Read the key before saveEmby(null). Afterwards there is no current Emby account to read
        // it from.
        val previous = graph.accounts.currentEmby()?.key
        graph.accounts.saveEmby(null)
        graph.favorites.removeEmbyTitles()
        if (previous != null) {
            graph.engineOverrides.forgetVod(previous)
        }
        serverChoices = null
        embyStatus = null
    }

    fun signOutEmby() {
        viewModelScope.launch {
            removeEmby()
            clearPortalIfOwnedGone()
        }
    }

    /**
     * Re-points the Emby session at another server linked to the Connect account. Emby
     * favorites are dropped, since they belong to the old server.
     */
    fun switchEmbyServer(choice: ServerChoice) {
        viewModelScope.launch {
            busy = true
            embyStatus = null
            val session = graph.accounts.currentConnectSession()
            if (session == null) {
                embyStatus = "Server switching needs an Emby Connect sign-in."
                busy = false
                return@launch
            }
            val auth = ConnectAuth(session.accessToken, ConnectUser(session.userId))
            // Taken before the exchange, which replaces the current Emby account and its key.
            val previous = graph.accounts.currentEmby()?.key
            when (val outcome = outcomeOf { exchangeEmby(choice, auth) }) {
                is Outcome.Err -> {
                    embyStatus = "Switch failed: ${outcome.message}"
                    busy = false
                    return@launch
                }
                is Outcome.Ok -> Unit
            }
            // Favorites are dropped only after a successful exchange. A failed switch leaves the
            // old server's titles in place.
            graph.favorites.removeEmbyTitles()
            // The account key moves with the server, so drop the old engine choice rather
            // than orphan it.
            val updated = graph.accounts.currentEmby()?.key
            // The engine choice is kept when the exchange lands on the same key, for example when
            // the same server is picked again.
            if (previous != null && previous != updated) {
                graph.engineOverrides.forgetVod(previous)
            }
            serverChoices = null
            graph.reconcilePortalBinding()
            embyStatus = "Switched to ${choice.label}"
            busy = false
        }
    }

    /**
     * Lets the graph drop a portal binding whose owning account is gone.
     */
    internal suspend fun clearPortalIfOwnedGone() {
        graph.reconcilePortalBinding()
    }

    fun signOutXtream(account: XtreamAccount) {
        viewModelScope.launch {
            removeXtream(account)
            clearPortalIfOwnedGone()
        }
    }

    fun signOutCloudTv(account: CloudTvAccount) {
        // This runs in the app scope, not the view model's, so the account and its settings are
        // removed even if Settings closes mid-way. Portal reconciliation follows only after the
        // removal has finished.
        graph.appScope.launch {
            removeCloudTv(account)
            clearPortalIfOwnedGone()
        }
    }

    /** Sets the stream format used for a provider's live channels. */
    fun setLiveFormat(account: XtreamAccount, format: String) {
        viewModelScope.launch {
            graph.accounts.upsertXtream(account.copy(liveFormat = format))
        }
    }

    /** Sets the default decode engine for one account. */
    fun setAccountEngine(accountKey: String, value: String) {
        viewModelScope.launch {
            runCatching { graph.engineOverrides.setAccountDefault(accountKey, value) }
                .onFailure { Log.w("EngineOverrides", "line default not saved", it) }
        }
    }

    /**
     * Sets the default decode engine for VOD under one scope.
     */
    fun setVodEngine(scope: String, value: String) {
        viewModelScope.launch {
            runCatching { graph.engineOverrides.setVodDefault(scope, value) }
                .onFailure { Log.w("EngineOverrides", "VOD default not saved", it) }
        }
    }

    /** Sets whether VOD auto-continues to the next episode. */
    fun setAutoplayNext(enabled: Boolean) {
        viewModelScope.launch { graph.prefs.setAutoplayNext(enabled) }
    }

    /** Saves the default picture size. */
    fun setPictureMode(mode: PictureMode) {
        viewModelScope.launch {
            try {
                graph.prefs.setDefaultPictureMode(mode)
                pictureStatus = null
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                pictureStatus = "Couldn't save picture size. Please try again."
            }
        }
    }

    fun setLandingPage(page: String) {
        viewModelScope.launch { graph.prefs.setLandingPage(page) }
    }

    /** Sets how often guide data reloads on its own. */
    fun setGuideRefreshHours(hours: Int) {
        viewModelScope.launch { graph.prefs.setGuideRefreshHours(hours) }
    }

    /** Sets the app-wide font scale. */
    fun setFontScale(scale: Float) {
        viewModelScope.launch { graph.prefs.setFontScale(scale) }
    }

    /** Extra EPG sources plus which of them each account has switched on. */
    fun epgData(): Flow<ExtraEpgData> = graph.extraEpgStore.data()

    /** Adds an extra guide source URL. */
    fun addEpgSource(url: String) {
        // Surrounding whitespace is removed before saving. A blank entry is dropped without
        // starting any work.
        val clean = url.trim()
        if (clean.isEmpty()) return
        viewModelScope.launch {
            graph.extraEpgStore.addSource(clean)
            // Each change to extra EPG sources bumps the graph, so guides rebuild from the new
            // source set.
            graph.bumpExtraEpg()
        }
    }

    /** Removes an extra EPG source. */
    fun removeEpgSource(url: String) {
        viewModelScope.launch {
            graph.extraEpgStore.removeSource(url)
            graph.bumpExtraEpg()
        }
    }

    /**
     * Turns an extra guide source on or off for one account.
     */
    fun setEpgSourceEnabled(url: String, accountKey: String, enabled: Boolean) {
        viewModelScope.launch {
            graph.extraEpgStore.setSourceEnabled(url, accountKey, enabled)
            graph.bumpExtraEpg()
        }
    }

    /**
     * Whether a portal guide service is configured in this build.
     */
    val hasPortalEpg: Boolean
        get() = "https://portal.example".trim().trimEnd('/').isNotBlank()

    /**
     * The portal binding, so the screen can tell what may be offered.
     */
    fun portalBinding(): Flow<PortalBinding?> = graph.portal.current

    /**
     * Turns the portal guide on or off for one account.
     */
    fun setEpgPortalSync(accountKey: String, enabled: Boolean) {
        viewModelScope.launch {
            graph.extraEpgStore.setPortalSyncEnabled(accountKey, enabled)
            graph.bumpExtraEpg()
        }
    }

    /** Shows the certificate prompt and suspends until the user trusts or cancels it. */
    internal suspend fun askToTrust(info: EmbyCertInfo): Boolean {
        val decision = CompletableDeferred<Boolean>()
        // Publish the deferred before the prompt, so a button press that arrives as soon as the
        // dialog shows always finds something to complete.
        embyCertDecision = decision
        embyCertPrompt = info
        // await() throws if this job is cancelled, so the finally block runs on both a normal
        // answer and cancellation.
        return try {
            decision.await()
        } finally {
            // The job can be cancelled mid-prompt (leaving Settings). Clear before unwinding.
            embyCertPrompt = null
            embyCertDecision = null
        }
    }

    /** Reads the certificate the server presents, or null when that fails. */
    internal suspend fun inspect(serverUrl: String): EmbyCertInfo? =
        withContext(Dispatchers.IO) {
            runCatching { graph.emby.inspectCertificate(serverUrl) }.getOrNull()
        }

    fun trustEmbyCertificate() {
        // Does nothing when no prompt is open. A CompletableDeferred completes only once, so a
        // second tap after an answer is ignored.
        embyCertDecision?.complete(true)
    }

    fun cancelEmbyCertificate() {
        embyCertDecision?.complete(false)
    }

    /**
     * Checks the current Emby server's certificate: already trusted, untrusted (offering to
     * pin it), or unreachable.
     */
    fun checkEmbyCertificate() {
        viewModelScope.launch {
            val emby = graph.accounts.currentEmby() ?: return@launch
            embyStatus = null
            busy = true
            val state = withContext(Dispatchers.IO) {
                fetchEmbyCertCheck(emby)
            }
            // The certificate is read only when the check says UNTRUSTED. TRUSTED and UNREACHABLE
            // need nothing more from the server.
            val trustInfo = if (state == EmbyCertCheck.UNTRUSTED) {
                inspect(emby.serverUrl)
            } else null
            // Cleared before the prompt opens, so the screen isn't stuck busy while it waits on
            // the user.
            busy = false
            when (state) {
                EmbyCertCheck.TRUSTED ->
                    embyStatus = "This device already trusts the server's certificate. Nothing to change."
                EmbyCertCheck.UNTRUSTED -> {
                    val info = trustInfo
                    if (info == null) {
                        embyStatus = "Could not read the server's certificate."
                    } else if (askToTrust(info)) {
                        val current = graph.accounts.currentEmby()
                        // Re-logging in or switching server while the dialog was open changes
                        // the server behind this session.
                        val same = current?.let {
                            EmbyTls.origin(it.serverUrl)
                        } == info.origin
                        // Pin only when an Emby account still exists and its origin matches the
                        // certificate just shown. Otherwise the user's yes is dropped and the
                        // status line stays empty.
                        if (current != null && same) {
                            graph.accounts.saveEmby(
                                current.copy(trustedCertOrigin = info.origin, trustedCertPin = info.pin),
                                graph.accounts.currentConnectSession(),
                            )
                            embyStatus = "This server's certificate is trusted."
                            // Bumped so screens reload with the new pin.
                            graph.homeRefreshGeneration++
                        }
                    }
                }
                EmbyCertCheck.UNREACHABLE ->
                    embyStatus = "Could not reach the server to check its certificate. Try again when it is online."
            }
        }
    }

    fun signOutEverywhere(onDone: () -> Unit) {
        // Set before the launch so the screen shows busy at once.
        busy = true
        signOutStatus = null
        graph.appScope.launch {
            val outcome = outcomeOf { graph.signOutEverywhereOutcome() }
            // Go back to the main thread for onDone and the state writes. The work itself ran in
            // the app scope so it outlives this screen.
            withContext(Dispatchers.Main) {
                // On failure, show the error and skip onDone so the user can retry.
                when (outcome) {
                    is Outcome.Ok -> onDone()
                    is Outcome.Err -> signOutStatus = "Could not sign out everywhere: ${outcome.message}"
                }
                busy = false
            }
        }
    }

    /** Drops the saved trust in the Emby server's certificate. */
    fun revokeEmbyCertificate() {
        viewModelScope.launch {
            graph.emby.revokeCertificateTrust()
            embyStatus = "The certificate is no longer trusted. A server without a valid " +
                "certificate will stop working."
            // Bumped so open screens reload without the revoked pin.
            graph.homeRefreshGeneration++
        }
    }

    /** Loads the servers this Emby Connect account is linked to, for the Emby block to list. */
    fun loadEmbyServers() {
        viewModelScope.launch {
            busy = true
            embyStatus = null
            val session = graph.accounts.currentConnectSession()
            if (session == null) {
                embyStatus = "Server switching needs an Emby Connect sign-in."
                busy = false
                return@launch
            }
            val auth = ConnectAuth(session.accessToken, ConnectUser(session.userId))
            when (val outcome = outcomeOf { fetchEmbyServers(auth) }) {
                is Outcome.Ok -> if (outcome.value.isEmpty()) embyStatus =
                    "No servers are linked to this Emby Connect account."
                else serverChoices = outcome.value
                is Outcome.Err -> embyStatus = "Could not load servers: ${outcome.message}" +
                    ". The Connect session may have expired; sign in again."
            }
            busy = false
        }
    }

    /** Loads a CloudTV account's profiles so the UI can offer a picker. */
    fun loadCloudTvProfiles(account: CloudTvAccount) {
        viewModelScope.launch {
            busy = true
            cloudTvStatus = null
            when (val outcome = outcomeOf { graph.cloudTv.profiles(account) }) {
                is Outcome.Ok -> if (outcome.value.isEmpty()) cloudTvStatus = "This account has no profiles."
                else cloudTvProfilePick = account to outcome.value
                is Outcome.Err -> cloudTvStatus = "Could not load profiles: ${outcome.message}"
            }
            busy = false
        }
    }

    /** Switches the profile that the CloudTV account's favorites follow. */
    fun chooseCloudTvProfile(account: CloudTvAccount, profile: CtProfile) {
        cloudTvProfilePick = null
        // Runs in the app scope so it finishes even if the screen goes away.
        val sync = graph.appScope.async {
            graph.cloudTvFavoritesSync.choose(account.key, profile)
        }
        viewModelScope.launch {
            busy = true
            // The result is reported only while this view model is alive. A switch that finishes
            // later still takes effect but shows no status.
            val ok = sync.await()
            cloudTvStatus =
                if (ok) "Favorites now follow ${profile.name}"
                else "Could not switch to ${profile.name}. Check the connection and try again."
            busy = false
        }
    }

    fun closeCloudTvProfilePick() {
        cloudTvProfilePick = null
    }

    /** Asks the update channel whether a newer build is available. */
    fun checkUpdates() {
        viewModelScope.launch {
            busy = true
            updateStatus = null
            // Clear any earlier manifest first, so install() can't act on a stale update while a
            // new check runs or after it fails.
            availableUpdate = null
            if (!graph.updates.enabled) {
                updateStatus = "No update channel is configured in this build"
                busy = false
                return@launch
            }
            when (val outcome = graph.updates.check()) {
                is Outcome.Ok -> {
                    val manifest = outcome.value
                    // A null manifest on success means no newer build is offered.
                    if (manifest == null) {
                        updateStatus = "Up to date (0.1.54)"
                    } else {
                        availableUpdate = manifest
                        updateStatus = "Update available: ${manifest.versionName}"
                    }
                }
                is Outcome.Err -> updateStatus = "Update check failed: ${outcome.message}"
            }
            busy = false
        }
    }

    /** Downloads the available update and opens the installer. */
    fun install() {
        // Without a manifest from checkUpdates() nothing is launched and busy is not set.
        val manifest = availableUpdate ?: return
        viewModelScope.launch {
            busy = true
            updateStatus = when (val outcome = graph.updates.downloadAndInstall(manifest)) {
                is Outcome.Ok -> "Installer opened"
                is Outcome.Err -> outcome.message
            }
            busy = false
        }
    }

    /** Measures the on-disk cache. */
    fun measureCache() {
        viewModelScope.launch {
            // Null means the size could not be read.
            cacheBytes = runCatching { graph.caches.sizeBytes() }.getOrNull()
        }
    }

    /**
     * Clears cached posters and guides, then measures the cache again.
     */
    fun clearCache() {
        viewModelScope.launch {
            busy = true
            cacheStatus = null
            try {
                // Bumped before clearing, so screens reload even if the clear then fails.
                graph.homeRefreshGeneration++
                cacheStatus = when (val result = outcomeOf { graph.clearCacheOutcome() }) {
                    is Outcome.Ok ->
                        "Cleared ${formatBytes(result.value)}. Posters and guides reload as you browse."
                    is Outcome.Err ->
                        "Could not clear the cache: ${result.message}"
                }
                // Measured again after success or failure. A size that can't be read is shown as
                // null rather than kept from before.
                cacheBytes = runCatching { graph.caches.sizeBytes() }.getOrNull()
            } finally {
                // Always release busy, even when cancelled.
                busy = false
            }
        }
    }

    fun clearChannelHistory() {
        viewModelScope.launch {
            historyStatus = when (val result = outcomeOf { graph.clearChannelHistoryOutcome() }) {
                is Outcome.Ok -> "Channel history cleared."
                is Outcome.Err ->
                    "Could not clear channel history: ${result.message}"
            }
        }
    }

    fun clearWatchHistory() {
        viewModelScope.launch {
            watchHistoryStatus = when (val result = outcomeOf { graph.clearWatchHistoryOutcome() }) {
                is Outcome.Ok -> "Watch history cleared."
                is Outcome.Err ->
                    "Could not clear watch history: ${result.message}"
            }
        }
    }

    /** Load state of one account's live user info. */
    sealed interface AccountInfo {
        /**
         * Also set at the start of a forced reload, so the screen shows loading even if an older
         * answer was shown before.
         */
        object Loading : AccountInfo

        /**
         * fetchedAt is wall-clock milliseconds taken when the response arrived, not when the
         * request started.
         */
        data class Ready(val info: XtUserInfo, val fetchedAt: Long) : AccountInfo

        /** Loading failed with this message. */
        data class Failed(val message: String) : AccountInfo
    }
}
