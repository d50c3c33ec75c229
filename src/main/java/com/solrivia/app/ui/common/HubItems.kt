package com.solrivia.app.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.navigation.NavController
import com.solrivia.app.AppGraph
import com.solrivia.app.R
import com.solrivia.app.data.catalog.HomeContent
import com.solrivia.app.data.portal.PortalBranding
import java.util.concurrent.CancellationException
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Rail id of the refresh-all action. */
const val REFRESH_ALL_ID = "refreshall"

/**
 * Rail for the hub (Home + every catalog screen). Top → bottom:
 *
 * **Browse** — Home, Search (when meaningful), then the dynamic content destinations:
 *  — Xtream: per account, **Live TV, Sports, and Catch-up** (live-bearing), then **Movies / Series**;
 *  — CloudTV: per account, Live TV, Sports and Catch-up, then Recordings;
 *  — Emby: one entry per library, labeled by library name; a generic "Movies/Series (Emby)"
 *    fallback when the library list is empty;
 *  — then Recordings (DVR) when [showDvr] is set.
 * then a singular **Refresh all** (with a loading state), then **Settings** — the "manage" group.
 */
fun hubItems(
    content: HomeContent?,
    showDvr: Boolean,
    nav: NavController,
    onRefreshAll: () -> Unit,
    refreshBusy: Boolean = false,
): List<RailItem> = hubItems(content, showDvr, { route -> nav.goRail(route) }, onRefreshAll, refreshBusy)

private fun NavController.goRail(route: String) {
    navigate(route) {
        // Avoids stacking a duplicate when the target is already on top.
        launchSingleTop = true
        // Return to the home route so rail hops don't keep growing the back stack.
        popUpTo("home")
    }
}

/** Opens Home and drops every intermediate hub screen from the stack. */
fun NavController.goHome() = goRail("home")

/**
 * Overload with an injectable navigation lambda instead of a `NavController`. [go] is the single navigation seam.
 */
fun hubItems(
    content: HomeContent?,
    showDvr: Boolean,
    go: (String) -> Unit,
    onRefreshAll: () -> Unit,
    refreshBusy: Boolean = false,
): List<RailItem> = mutableListOf<RailItem>().apply {
    add(RailItem("home", "Home", R.drawable.ic_rail_home, onClick = { go("home") }))
    if (searchAvailable(content)) {
        add(RailItem("search", "Search", R.drawable.ic_rail_search, onClick = { go("search") }))
    }

    // Browse: one entry per discrete content destination, per account.
    content?.let {
        // Suffix labels with the account only when there's more than one, to keep one-account rails clean.
        val multiXtream = it.xtreamSections.size > 1
        // Counts live accounts across Xtream and CloudTV together, since both produce "Live TV"
        // entries. For example, one live Xtream plus one live CloudTV gives 2, so both get an
        // account suffix.
        val multiLive = (it.xtreamSections.count { s -> s.hasLive } + it.cloudTvSections.count { s -> s.hasLive }) > 1

        // Per-account Xtream: Live TV + Sports + Catch-up (live-bearing), then Movies/Series (on-demand libs).
        for (x in it.xtreamSections) {
            // The Movies/Series suffix depends on the Xtream count alone, unlike the live suffix.
            val tag = if (multiXtream) " · ${x.displayName}" else ""
            if (x.hasLive) {
                val liveTag = if (multiLive) " · ${x.displayName}" else ""
                add(RailItem("live/${x.accountKey}", "Live TV$liveTag", R.drawable.ic_rail_live_tv, onClick = { go("live/${x.accountKey}") }))
                add(RailItem("sports/${x.accountKey}", "Sports$liveTag", R.drawable.ic_rail_sports_baseball, onClick = { go("sports/${x.accountKey}") }))
                // Xtream adds Catch-up only when the account reports catch-up. CloudTV adds it for
                // every live account.
                if (x.hasCatchup) add(RailItem("catchup/${x.accountKey}", "Catch-up$liveTag", R.drawable.ic_rail_history, onClick = { go("catchup/${x.accountKey}") }))
            }
            // With a single Xtream account the "(TV)" label keeps these entries distinct from the
            // "(Emby)" fallback entries.
            if (x.hasVod) add(RailItem("xcvod/${x.accountKey}", if (multiXtream) "Movies$tag" else "Movies (TV)", R.drawable.ic_rail_movie, onClick = { go("xcvod/${x.accountKey}") }))
            if (x.hasSeries) add(RailItem("xcserieslist/${x.accountKey}", if (multiXtream) "Series$tag" else "Series (TV)", R.drawable.ic_rail_series, onClick = { go("xcserieslist/${x.accountKey}") }))
        }
        // Per-account CloudTV: Live TV + Sports + Catch-up, then Recordings.
        for (c in it.cloudTvSections) {
            // CloudTV reuses the live-based suffix for Recordings as well.
            val tag = if (multiLive) " · ${c.displayName}" else ""
            if (c.hasLive) {
                add(RailItem("live/${c.accountKey}", "Live TV$tag", R.drawable.ic_rail_live_tv, onClick = { go("live/${c.accountKey}") }))
                add(RailItem("sports/${c.accountKey}", "Sports$tag", R.drawable.ic_rail_sports_baseball, onClick = { go("sports/${c.accountKey}") }))
                add(RailItem("catchup/${c.accountKey}", "Catch-up$tag", R.drawable.ic_rail_history, onClick = { go("catchup/${c.accountKey}") }))
            }
            if (c.hasRecordings) add(RailItem("recordings/${c.accountKey}", "Recordings$tag", R.drawable.ic_rail_dvr, onClick = { go("recordings/${c.accountKey}") }))
        }
        // Emby libraries: one nav entry per library, labeled by library name. Without a library list,
        // fall back to generic Movies/Series entries.
        if (it.embyLibraries.isNotEmpty()) {
            it.embyLibraries.forEach { l ->
                add(RailItem("embylib/${l.id}", l.name, R.drawable.ic_rail_library, onClick = { go("embylib/${l.id}") }))
            }
        } else if (it.hasEmby) {
            add(RailItem("library/emby_movies", "Movies (Emby)", R.drawable.ic_rail_movie, onClick = { go("library/emby_movies") }))
            add(RailItem("library/emby_series", "Series (Emby)", R.drawable.ic_rail_series, onClick = { go("library/emby_series") }))
        }
    }
    if (showDvr) add(RailItem("dvr", "Recordings", R.drawable.ic_rail_dvr, onClick = { go("dvr") }))

    // Refresh-all / Settings — the "manage" group at the end, with a loading state while the refresh runs.
    add(
        RailItem(
            id = REFRESH_ALL_ID,
            label = if (refreshBusy) "Refreshing…" else "Refresh all",
            icon = R.drawable.ic_rail_refresh,
            // RailItem has no loading flag: the busy entry shows dimmed (and ignores clicks).
            dimmed = refreshBusy,
            onClick = onRefreshAll,
        ),
    )
    add(RailItem("settings", "Settings", R.drawable.ic_rail_settings, onClick = { go("settings") }))
}

/**
 * Runs [graph].refresher.refreshAll() behind a single in-flight flag, then returns to home.
 *
 * A second press while one is in flight is a no-op, and the post-refresh navigation only fires if we are still on
 * the screen the user pressed refresh on.
 */
@Composable
fun rememberRefreshAllThenHome(graph: AppGraph, nav: NavController): () -> Unit {
    val scope = rememberCoroutineScope()
    var running by remember { mutableStateOf(false) }
    // Keyed on graph and nav only; the lambda reads the remembered `running` state on each call,
    // so it sees the current flag without being rebuilt.
    return remember(graph, nav) {
        {
            // The in-flight guard makes a second press a no-op until the refresh ends, so
            // refreshes never overlap from this button.
            if (!running) {
                running = true
                // The back-stack entry is captured before launching, so after the refresh we can
                // tell whether the user navigated away in the meantime.
                val pressedOn = nav.currentBackStackEntry
                scope.launch {
                    try {
                        graph.refresher.refreshAll()
                    } finally {
                        // The flag is cleared even when the refresh throws or is cancelled. In
                        // those cases the navigation below is skipped, because the exception
                        // propagates past it.
                        running = false
                    }
                    // Only navigate if the user is still on the screen they pressed refresh from.
                    if (isActive && nav.currentBackStackEntry == pressedOn) nav.goHome()
                }
            }
        }
    }
}

/** Search is worth showing whenever content is browsable (a Cloud/Xtream lane or a media-server tab). */
private fun searchAvailable(content: HomeContent?): Boolean =
    content != null &&
        (
            content.hasEmby || content.xtreamSections.any { it.hasLive || it.hasVod || it.hasSeries } ||
                content.cloudTvSections.any { it.hasLive }
            )

// --- Shared shell helpers (content + branding) ---------------------------------------

/**
 * The hub's content model, for capabilities that span destinations (e.g. Search needs to know which backends
 * the catalog covers). Returns the [HomeContent] for the current account revision — the live hub content, or the
 * home cache as a fallback — or null while it loads or when nothing matches the revision (which hides Search).
 */
@Composable
fun rememberHubContent(graph: AppGraph): HomeContent? {
    val live by graph.hubContent.collectAsState()
    val rev by graph.accounts.revision.collectAsState(initial = null)
    // The cache is stored with the revision it was loaded for, so content loaded for an older
    // revision can be rejected.
    var cached by remember { mutableStateOf<Pair<Int, HomeContent>?>(null) }
    LaunchedEffect(rev) {
        val r = rev ?: return@LaunchedEffect
        cached = try {
            graph.homeCache.load(r)?.let { r to it }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other load failure counts as no cache, so only the live content can be shown.
            null
        }
    }
    // Null until the first revision arrives, which also hides Search.
    val r = rev ?: return null
    // Live and cached content are used only when their revision matches the current one. Content
    // from a previous account set is never shown, even briefly.
    return (live?.takeIf { it.first == r } ?: cached?.takeIf { it.first == r })?.second
}

/**
 * The signed-in hub's reseller branding (wordmark/logo), reused by the top bar so every hub screen carries the
 * branded identity, not just Home. Null when unbranded.
 */
@Composable
fun rememberHubBrand(graph: AppGraph): PortalBranding? {
    val branding by graph.portal.branding.collectAsState(initial = null)
    // A branding with both name and logo blank is treated as unbranded.
    return branding?.takeIf { it.name.isNotBlank() || it.logoUrl.isNotBlank() }
}
