/*
 * Builds the speed test settings page, with one row for the internet alone, one row per Xtream and
 * cloud TV service, and one row for the Emby account when it exists. Each button builds an
 * OpenTest from a title, an ordered list of SpeedStep measurements and a verdict function over
 * their results. Storing that OpenTest in openTest shows SpeedTestDialog until the dialog's close
 * callback clears it. Channel rows first pick a channel on the IO dispatcher, show progress and
 * failures in a per-service notice map, and re-check parental rules before opening a test.
 * Verdicts read results by step index, so the order of steps in each list matters.
 */
package com.solrivia.app.ui.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solrivia.app.AppGraph
import com.solrivia.app.data.cloudtv.DeviceLimitException
import com.solrivia.app.data.live.LiveSource
import com.solrivia.app.data.parental.ParentalPolicy
import com.solrivia.app.data.speedtest.SpeedResult
import com.solrivia.app.data.speedtest.SpeedTestException
import com.solrivia.app.data.speedtest.SpeedTester
import com.solrivia.app.data.speedtest.SpeedText
import com.solrivia.app.data.xtream.XtLiveStream
import com.solrivia.app.ui.common.SpeedStep
import com.solrivia.app.ui.common.SpeedTestDialog
import com.solrivia.app.ui.common.TvOutlinedButton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import okhttp3.OkHttpClient

/**
 * Runs the tester's internet measurement over the shared graph.http client as a step labelled
 * "Your internet", passing each progress update on to the dialog's callback.
 */
fun internetStep(graph: AppGraph, tester: SpeedTester): SpeedStep =
    SpeedStep("Your internet") { onProgress -> tester.internet(graph.http) { onProgress(it) } }

// Resolves the channel's stream address off the main thread, then measures the stream.
// Failures are reported as SpeedTestException with a message for the dialog.
fun channelStep(
    graph: AppGraph,
    tester: SpeedTester,
    source: LiveSource,
    label: String,
    url: suspend () -> String?,
): SpeedStep = SpeedStep(label) { onProgress ->
    val address = try {
        // The url lambda may do network work, so it runs on IO; any failure other than
        // cancellation or a device limit is replaced by one fixed message.
        withContext(Dispatchers.IO) { url() }
    } catch (e: CancellationException) {
        // Rethrown so cancellation still propagates instead of falling into the general Exception
        // branch below and showing as a service error.
        throw e
    } catch (e: DeviceLimitException) {
        // This branch must stay above the general Exception branch, or a device limit would turn
        // into the generic message.
        throw deviceLimit()
    } catch (e: Exception) {
        throw SpeedTestException("The service could not open this channel.")
    }
    // A lookup that succeeds but returns null gets its own message, separate from a lookup that
    // fails.
    if (address == null) throw SpeedTestException("This channel has no stream address.")
    try {
        // Only device-limit failures from the measurement are translated here; any other exception
        // from stream passes up unchanged.
        tester.stream(source.playbackHttp(graph.liveStreamHttp), address) { onProgress(it) }
    } catch (e: DeviceLimitException) {
        throw deviceLimit()
    }
}

// The Emby client, without following redirects.
private fun embyNoRedirects(graph: AppGraph): OkHttpClient =
    graph.embyHttp.clientFor(graph.embyHttp.trust).newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

/**
 * Shared by the resolve and measure phases, so both report a full device limit with the same text.
 */
private fun deviceLimit(): SpeedTestException =
    SpeedTestException("All of this account's device slots are in use. Free one up from the player, then test again.")

// Verdict from the channel result checked against the internet result; falls back to
// the internet capacity alone.
fun channelOrInternetVerdict(r: List<SpeedResult?>): String? =
    r[0]?.let { SpeedText.channelVerdict(it, r.getOrNull(1)) } ?: r.getOrNull(1)?.let { SpeedText.capacity(it.mbps) }

// Whether the channel is neither hidden nor, unless the parental session is unlocked, locked.
private suspend fun channelAllowed(graph: AppGraph, accountKey: String, c: XtLiveStream): Boolean {
    // The hidden check runs before the unlock check, so an unlocked parental session still cannot
    // reach a hidden channel.
    val hidden = graph.parental.hidden.first()
    val hiddenCategories = graph.parental.hiddenCategories.first()
    if (ParentalPolicy.channelHidden(accountKey, c.streamId, c.categoryId, hidden, hiddenCategories)) return false
    // Unlocking skips only the locked rules, never the hidden ones.
    if (graph.parentalSession.unlocked.value) return true
    val locked = graph.parental.locked.first()
    val lockedCategories = graph.parental.lockedCategories.first()
    return !ParentalPolicy.channelLocked(accountKey, c.streamId, c.categoryId, locked, lockedCategories)
}

// Picks the service's most recently watched channel, or else its first channel,
// skipping hidden channels and, unless the parental session is unlocked, locked ones.
// Returns null when the service has no live source.
private suspend fun pickChannel(graph: AppGraph, accountKey: String): Pair<LiveSource, XtLiveStream?>? {
    val source = graph.liveSourceFor(accountKey) ?: return null
    // The parental rules are read once as snapshots, so the recent channel and the fallback are
    // judged against the same settings.
    val unlocked = graph.parentalSession.unlocked.value
    val locked = graph.parental.locked.first()
    val lockedCategories = graph.parental.lockedCategories.first()
    val hidden = graph.parental.hidden.first()
    val hiddenCategories = graph.parental.hiddenCategories.first()
    // Keeps the entry with the latest lastWatchedAt among this account's entries; it is null when
    // the account has none.
    val recent = graph.recentChannels.current().filter { it.accountKey == accountKey }.maxByOrNull { it.lastWatchedAt }

    // Looks the id up directly first, then falls back to scanning every channel. A recent channel
    // that is now hidden or locked becomes null here and falls through to the first allowed
    // channel.
    val tested = recent?.streamId?.let { id ->
        source.channelsByIds(listOf(id)).firstOrNull()
            ?: source.channels(null).firstOrNull { it.streamId == id }
    }?.takeIf { c ->
        !ParentalPolicy.channelHidden(accountKey, c.streamId, c.categoryId, hidden, hiddenCategories) &&
            (unlocked || !ParentalPolicy.channelLocked(accountKey, c.streamId, c.categoryId, locked, lockedCategories))
    }
    if (tested != null) return source to tested

    val first = source.channels(null).firstOrNull { c ->
        !ParentalPolicy.channelHidden(accountKey, c.streamId, c.categoryId, hidden, hiddenCategories) &&
            (unlocked || !ParentalPolicy.channelLocked(accountKey, c.streamId, c.categoryId, locked, lockedCategories))
    }
    // first can be null, which gives source paired with null; the caller treats that the same as
    // having no live source.
    return source to first
}

@Composable
fun SpeedTestPage(graph: AppGraph) {
    val xtream by graph.accounts.xtreamAccounts.collectAsState(initial = emptyList())
    val cloudTv by graph.accounts.cloudTvAccounts.collectAsState(initial = emptyList())
    // While emby is null the Emby row is not shown, including before the flow first emits.
    val emby by graph.accounts.emby.collectAsState(initial = null)

    // Remembered so one tester survives recomposition and is shared by every step the page builds.
    val tester = remember { SpeedTester() }
    val scope = rememberCoroutineScope()
    // A non-null value means the dialog is open, and the channel flow reads it to avoid replacing
    // a test that is already open.
    var openTest by remember { mutableStateOf<OpenTest?>(null) }
    // Per-service notice shown in place of the row's description.
    val channelNotice = remember { mutableStateMapOf<String, String>() }

    SectionHeader("Speed test", "Checks how fast video reaches this device. Stop playback on other devices first if your service limits how many streams play at once.")

    SettingRow(
        "Internet",
        "Downloads from Cloudflare for 5 to 15 seconds, until the speed holds steady.",
    ) {
        TvOutlinedButton(
            onClick = {
                openTest = OpenTest("Speed test", listOf(internetStep(graph, tester))) { r ->
                    r[0]?.let { SpeedText.capacity(it.mbps) }
                }
            },
        ) { Text("Test") }
    }

    // Both lists feed one notice map by key, so rows that share a key also share a notice.
    val channelAccounts = buildList {
        xtream.forEach { add(it.key to it.displayName) }
        cloudTv.forEach { add(it.key to it.displayName) }
    }
    channelAccounts.forEach { (key, name) ->
        SettingRow(
            name,
            channelNotice[key]
                ?: "Tests the channel you watched last on this service, then your internet.",
        ) {
            // The "Finding a channel…" notice also acts as a busy flag: pressing the button again
            // while it is shown returns early, so only one pick runs per service.
            TvOutlinedButton(
                onClick = {
                    if (channelNotice[key] == "Finding a channel…") return@TvOutlinedButton
                    channelNotice[key] = "Finding a channel…"
                    scope.launch {
                        val picked = try {
                            withContext(Dispatchers.IO) { pickChannel(graph, key) }
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            // Once this notice replaces the busy text, the button accepts presses
                            // again.
                            channelNotice[key] = "Could not load this service's channels."
                            return@launch
                        }
                        val source = picked?.first
                        val stream = picked?.second
                        // Covers two cases: the service has no live source (picked is null), or it
                        // has no allowed channel (stream is null).
                        if (source == null || stream == null) {
                            channelNotice[key] = "This service has no channels to test."
                            return@launch
                        }
                        // Another test may have been opened while the pick was running.
                        channelNotice.remove(key)
                        // The notice is cleared before this check, so if a test is already open,
                        // the pick is dropped and the row goes back to its default description.
                        if (openTest != null) return@launch

                        // Parental settings are re-checked for the picked channel before it is tested.
                        if (!channelAllowed(graph, key, stream)) {
                            channelNotice[key] = "This service has no channels to test."
                            return@launch
                        }

                        // The channel step comes first and the internet step second, matching
                        // channelOrInternetVerdict, which reads r[0] as the channel and r[1] as
                        // the internet. The url lambda only runs later, inside channelStep.
                        openTest = OpenTest(
                            "Speed test to ${stream.name}",
                            listOf(
                                channelStep(graph, tester, source, "$name: ${stream.name}") { source.streamUrl(stream) },
                                internetStep(graph, tester),
                            ),
                        ) { r -> channelOrInternetVerdict(r) }
                    }
                },
            ) { Text("Test") }
        }
    }

    emby?.let { account ->
        SettingRow(
            "${account.username.ifBlank { "Emby" }} (Emby)",
            "Downloads from your Emby server, then tests your internet.",
        ) {
            // The Emby step uses a client that does not follow redirects. The verdict compares the
            // server result against r[1] and falls back to the internet capacity alone.
            TvOutlinedButton(
                onClick = {
                    openTest = OpenTest(
                        "Speed test: Emby",
                        listOf(
                            SpeedStep("Emby server") { cb -> tester.emby(embyNoRedirects(graph), account.serverUrl, account.accessToken) { cb(it) } },
                            internetStep(graph, tester),
                        ),
                    ) { r -> r[0]?.let { SpeedText.serverVerdict(it, r[1]) } ?: r[1]?.let { SpeedText.capacity(it.mbps) } }
                },
            ) { Text("Test") }
        }
    }

    Spacer(Modifier.height(4.dp))
    Hint("While a channel plays, OK opens its menu, where Speed test checks that channel.")

    // Keyed by the test so each new test starts with fresh dialog state.
    openTest?.let { t ->
        key(t) {
            // The close callback clears openTest, which removes the dialog and lets channel rows
            // open a new test.
            SpeedTestDialog(t.title, t.steps, t.verdict) { openTest = null }
        }
    }
}
