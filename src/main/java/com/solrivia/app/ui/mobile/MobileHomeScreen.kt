package com.solrivia.app.ui.mobile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.solrivia.app.AppGraph
import com.solrivia.app.R
import com.solrivia.app.data.catalog.ContentItem
import com.solrivia.app.data.catalog.HomeContent
import com.solrivia.app.data.catalog.SourceKind
import com.solrivia.app.ui.common.TileMenuDialog
import com.solrivia.app.ui.common.EmbySignedOutCard
import com.solrivia.app.ui.common.PortalAdditionsCard
import com.solrivia.app.ui.common.LoadingBox
import com.solrivia.app.ui.common.ErrorText
import com.solrivia.app.ui.home.HomeViewModel
import com.solrivia.app.ui.home.landingRoute
import com.solrivia.app.ui.home.PortalEpgOfferHost
import com.solrivia.app.ui.home.serviceLabeler
import com.solrivia.app.ui.home.splitFavoriteTitles
import com.solrivia.app.ui.home.toChannelContentItem
import com.solrivia.app.ui.common.rememberHubBrand

/**
 * Phone/tablet Home. It reuses [HomeViewModel] and [PortalEpgOfferHost], rendering in Material 3:
 * a hub-branded title bar with quick search, the "Jump to" section chips, the home notice and any
 * source-load-error banner, and one `LazyRow` per catalog row (Continue Watching and Recently
 * viewed tiles open a remove menu).
 */
@Composable
fun MobileHomeScreen(
    graph: AppGraph,
    nav: NavController,
) {
    // The factory ignores modelClass and always builds HomeViewModel from graph. It is only
    // requested for HomeViewModel here.
    val model: HomeViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = HomeViewModel(graph) as T
    })

    // Refresh on resume (not just first composition). Two paths:
    //
    // - homeRefreshGeneration differs from what we last saw → record it and force a full rebuild.
    // - homeRefreshGeneration unchanged → refresh Continue Watching and run the catalog
    //   staleness check.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner, so a new owner gets a fresh observer. onDispose removes the old one so
    // it stops firing.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // The generation is kept on the ViewModel, so a recomposition cannot reset it.
                // Adding the observer to an already-resumed lifecycle also delivers ON_RESUME, so
                // the first composition takes one of these two paths too.
                if (graph.homeRefreshGeneration != model.lastRefreshGen) {
                    model.lastRefreshGen = graph.homeRefreshGeneration
                    model.forceRefresh()
                } else {
                    model.refreshContinueWatching()
                    model.refreshIfStale()
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Landing: when a live account is available, jump once to the route chosen by the shared
    // landingRoute decision. graph.landingApplied keeps it to a single navigation.
    val liveAccountKeys = model.content?.let { c ->
        c.xtreamSections.filter { it.hasLive }.map { it.accountKey } +
            c.cloudTvSections.filter { it.hasLive }.map { it.accountKey }
    } ?: emptyList()
    // Keyed on the first live account key, so the effect re-runs once live accounts show up.
    LaunchedEffect(liveAccountKeys.firstOrNull()) {
        // Returning without setting the flag lets the effect run again once a live account key
        // appears.
        if (liveAccountKeys.isEmpty()) return@LaunchedEffect
        if (graph.landingApplied) return@LaunchedEffect
        // The flag is set before navigating, so a re-run of this effect cannot navigate twice. It
        // stays consumed even when landingRoute returns null and no navigation happens.
        graph.landingApplied = true
        landingRoute(graph, liveAccountKeys)?.let { nav.navigate(it) }
    }

    // The tile whose options menu is open, paired with whether it came from Continue Watching.
    var tileMenu by remember { mutableStateOf<Pair<ContentItem, Boolean>?>(null) } // (item, isContinueWatching)
    val jumpState = remember { mutableStateOf(false) }
    var jumpOpen by jumpState

    // When the catalog is cleared, close the options menu and the "Jump to" dialog with it.
    LaunchedEffect(model.content == null) {
        if (model.content == null) {
            tileMenu = null
            jumpOpen = false
        }
    }

    // EPG guide offer, held back while a menu or dialog is open.
    PortalEpgOfferHost(graph, model.content, tileMenu != null || jumpOpen)

    // A local copy is used so the later null checks smart-cast; model.content itself is read again
    // on each access.
    val content = model.content
    // The hub brand (display name), shared via rememberHubBrand.
    val brand = rememberHubBrand(graph)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding(), // clear the status bar
    ) {
        // Top app bar: hub brand on the left, quick search on the right.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 8.dp, end = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null or blank brand name falls back to the app name.
            Text(
                text = brand?.name?.takeIf { it.isNotBlank() } ?: stringResource(R.string.app_name),
                color = MaterialTheme.colorScheme.onBackground,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.weight(1f),
            )
            IconButton(onClick = { nav.navigate("search") }) {
                Icon(Icons.Filled.Search, contentDescription = "Search")
            }
        }

        // The loader shows only on a cold load. A refresh with content already present keeps the
        // old rows on screen.
        if (model.loading && content == null) {
            LoadingBox()
        } else {
            // Tile click handling shared by the rows.
            val onTile: (ContentItem, Boolean) -> Unit = { item, playNow ->
                when (item.source) {
                    SourceKind.XTREAM_SERIES -> nav.navigate("xcshow/${item.sourceAccountId}/${item.id}")
                    SourceKind.EMBY_SERIES -> nav.navigate("embyshow/${item.id}")
                    SourceKind.XTREAM_VOD, SourceKind.EMBY_MOVIE -> {
                        // "Play now" goes straight to playback; otherwise open the movie detail screen,
                        // handing it the item through the playback gateway.
                        if (playNow) {
                            model.play(item, nav)
                        } else {
                            // The item is handed over before navigating, so the detail screen
                            // finds it when it starts.
                            graph.playbackGateway.pendingDetail = item
                            nav.navigate("moviedetails")
                        }
                    }
                    // Favorite live channels open in the favorites category. Recently viewed live
                    // tiles use onTileClick, which opens them in the recent category instead.
                    SourceKind.XTREAM_LIVE -> nav.navigate("live/${item.sourceAccountId}?stream=${item.id}&cat=__favorites__")
                    else -> model.play(item, nav)
                }
            }
            // Live tiles open the live grid on that channel, in its recent category.
            val onTileClick: (ContentItem, Boolean) -> Unit = { item, playNow ->
                if (item.source == SourceKind.XTREAM_LIVE) nav.navigate("live/${item.sourceAccountId}?stream=${item.id}&cat=__recent__")
                else onTile(item, playNow)
            }
            // Long-press "…" on item tiles: a remove-from-list menu in Continue Watching and Recently viewed.
            val onMenuContinue: (ContentItem) -> Unit = { tileMenu = it to true }
            val onMenuDefault: (ContentItem) -> Unit = { tileMenu = it to false }
            val favoriteTitles = model.favoriteTitles
            val favoriteChannels = model.favoriteChannels
            val recentItems = model.recentlyViewed.map { it.item }

            // The options menu: remove the tile from its list.
            tileMenu?.let { (item, isContinue) ->
                TileMenuDialog(
                    item.title,
                    if (isContinue) "Remove from Continue watching" else "Remove from Recently viewed",
                    { tileMenu = null; model.remove(item, isContinue) },
                    { tileMenu = null },
                )
            }

            val notice by graph.homeNotice.collectAsState()

            // Emby signed-out banner, pinned above the scrolling column.
            EmbySignedOutCard(
                graph,
                nav,
                Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            )
            // Newly-added providers card.
            PortalAdditionsCard(
                graph,
                nav,
                Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            )
            LazyColumn {
                // Home notice banner, when one is set.
                val displayNotice = notice
                if (displayNotice != null) {
                    item { landingBanner(displayNotice, graph) }
                }

                // Source-load-error banner, shown only when loading reported errors.
                val errors = content?.errors?.takeIf { it.isNotEmpty() }
                if (errors != null) {
                    item { errorsBanner(errors) }
                }

                // "Jump to" section chips, built from the loaded content.
                if (content != null) {
                    val chips = buildSectionChips(content)
                    // No chips row is added when the loaded content yields no chips.
                    if (chips.isNotEmpty()) item { JumpMenuBox(jumpState, chips, nav) }
                }

                // Favorites come first, above the catalog rows.
                if (favoriteChannels.isNotEmpty()) {
                    // Favorite channels, labelled with their source service.
                    val labels = serviceLabeler(content)
                    // The labeler is built even while content is null, since favorites can exist
                    // before the catalog loads.
                    mobileRow("Favorite Channels", "favchannels", favoriteChannels.map { it.toChannelContentItem() }, false, onTile, subtitleOverride = labels)
                }
                val favoriteRows = favoriteTitles.splitFavoriteTitles()
                if (favoriteRows.movies.isNotEmpty()) mobileRow("Favorite Movies", "favmovies", favoriteRows.movies, false, onTile, subtitleOverride = serviceLabeler(content))
                if (favoriteRows.series.isNotEmpty()) mobileRow("Favorite Series", "favseries", favoriteRows.series, false, onTile, subtitleOverride = serviceLabeler(content))

                val rows = content?.rows ?: emptyList()
                // The empty state appears only when catalog rows, recent items and both favorites
                // lists are all empty. Favorites rows above suppress it.
                if (rows.isEmpty() && recentItems.isEmpty() && favoriteTitles.isEmpty() && favoriteChannels.isEmpty()) {
                    item { emptyState() }
                } else {
                    // Insert the recently-viewed row right after the Continue Watching row (or at the top if
                    // there's none).
                    val continueIndex = rows.indexOfFirst { it.key == "continue" }
                    // With no Continue Watching row, Recently viewed goes above all catalog rows.
                    // That includes the case where rows is empty but recent items exist.
                    if (continueIndex < 0 && recentItems.isNotEmpty()) {
                        mobileRow("Recently viewed", "recent", recentItems, false, onTileClick, subtitleOverride = model::recentlyViewedLabel, onMenu = onMenuDefault)
                    }
                    rows.forEachIndexed { i, row ->
                        val isContinue = row.key == "continue"
                        mobileRow(row.title, row.key, row.items, isContinue, onTile,
                            onMenu = if (isContinue) onMenuContinue else null)
                        // Together with the top-of-list branch above, this adds "Recently viewed"
                        // at most once. continueIndex is either -1 or exactly one row index.
                        // LazyColumn keys must be unique, so a second "recent" item would throw.
                        if (i == continueIndex && recentItems.isNotEmpty()) {
                            mobileRow("Recently viewed", "recent", recentItems, false, onTileClick, subtitleOverride = model::recentlyViewedLabel, onMenu = onMenuDefault)
                        }
                    }
                    // Bottom spacing after the last row.
                    item { Spacer(Modifier.height(24.dp)) }
                }
            }
        }
    }
}

/** Quick-navigation chips into each source's sections and libraries. */
private fun buildSectionChips(c: HomeContent): List<SectionChip> {
    val chips = mutableListOf<SectionChip>()
    // Name the account on the chips only when there is more than one to tell apart.
    val multiXtream = c.xtreamSections.size > 1
    // Live labels count Xtream and cloud live sections together. For example, one Xtream account
    // with live plus one cloud account with live gives multiLive = true, so both "Live TV" chips
    // are named. multiXtream stays false, so that Xtream account's "Movies" chip is not named.
    val multiLive = c.xtreamSections.count { it.hasLive } + c.cloudTvSections.count { it.hasLive } > 1
    for (section in c.xtreamSections) {
        val suffix = if (multiXtream) " · ${section.displayName}" else ""
        val liveSuffix = if (multiLive) " · ${section.displayName}" else ""
        if (section.hasLive) chips += SectionChip("Live TV$liveSuffix", "live/${section.accountKey}")
        if (section.hasLive) chips += SectionChip("Sports$liveSuffix", "sports/${section.accountKey}")
        // Xtream catch-up also requires hasCatchup. Cloud sections offer catch-up whenever they
        // have live.
        if (section.hasLive && section.hasCatchup) chips += SectionChip("Catch-up$liveSuffix", "catchup/${section.accountKey}")
        if (section.hasVod) chips += SectionChip("Movies$suffix", "xcvod/${section.accountKey}")
        if (section.hasSeries) chips += SectionChip("Series$suffix", "xcserieslist/${section.accountKey}")
    }
    for (section in c.cloudTvSections) {
        // Cloud sections use the live count for every suffix, including Recordings.
        val suffix = if (multiLive) " · ${section.displayName}" else ""
        if (section.hasLive) chips += SectionChip("Live TV$suffix", "live/${section.accountKey}")
        if (section.hasLive) chips += SectionChip("Sports$suffix", "sports/${section.accountKey}")
        if (section.hasLive) chips += SectionChip("Catch-up$suffix", "catchup/${section.accountKey}")
        if (section.hasRecordings) chips += SectionChip("Recordings$suffix", "recordings/${section.accountKey}")
    }
    // Emby libraries replace the two generic Emby chips. The generic chips appear only when
    // hasEmby is set and no libraries were listed.
    if (c.embyLibraries.isNotEmpty()) {
        for (library in c.embyLibraries) {
            chips += SectionChip(library.name, "embylib/${library.id}")
        }
    } else if (c.hasEmby) {
        chips += SectionChip("Movies (Emby)", "library/emby_movies")
        chips += SectionChip("Series (Emby)", "library/emby_series")
    }
    return chips
}

/** One titled, horizontally scrolling row of tiles. */
private fun LazyListScope.mobileRow(
    title: String,
    key: String,
    rowItems: List<ContentItem>,
    isContinue: Boolean,
    onTile: (ContentItem, Boolean) -> Unit,
    subtitleOverride: ((ContentItem) -> String?)? = null,
    onMenu: ((ContentItem) -> Unit)? = null,
) {
    // The title and its LazyRow form one lazy item under this key. Catalog row keys must not
    // repeat each other or the fixed keys "favchannels", "favmovies", "favseries" and "recent".
    item(key = key) {
        Text(
            title,
            modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 6.dp),
            style = MaterialTheme.typography.titleMedium,
        )
        LazyRow(contentPadding = PaddingValues(horizontal = 16.dp)) {
            // Tiles are keyed by position only.
            items(rowItems.size) { index ->
                val item = rowItems[index]
                MobileTile(
                    item = item,
                    subtitle = subtitleOverride?.invoke(item),
                    isContinue = isContinue,
                    onClick = { playNow -> onTile(item, playNow) },
                    onMenu = onMenu?.let { menu -> { menu(item) } },
                )
            }
        }
    }
}

/** The home notice (a failed removal, a provider change) with a button that clears it. */
@Composable
private fun LazyItemScope.landingBanner(notice: String, graph: AppGraph) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(notice, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        TextButton(onClick = { graph.homeNotice.value = null }) { Text("Dismiss") }
    }
}

/** The sources that failed to load, one per line. */
@Composable
private fun LazyItemScope.errorsBanner(errors: List<String>) {
    ErrorText(errors.joinToString("\n"), Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
}

/** Shown when Home has no rows, favourites or recent items at all. */
@Composable
private fun LazyItemScope.emptyState() {
    Text(
        "Nothing here yet. Add a service in Settings.",
        modifier = Modifier.padding(16.dp),
        style = MaterialTheme.typography.bodyLarge,
    )
}
