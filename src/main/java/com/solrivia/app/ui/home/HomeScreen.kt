package com.solrivia.app.ui.home

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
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
import com.solrivia.app.data.favorites.FavoriteChannel
import com.solrivia.app.data.recordings.StorageMode
import com.solrivia.app.ui.common.ConfirmDialog
import com.solrivia.app.ui.common.EmbySignedOutCard
import com.solrivia.app.ui.common.ErrorText
import com.solrivia.app.ui.common.HubScaffold
import com.solrivia.app.ui.common.LoadingBox
import com.solrivia.app.ui.common.PortalAdditionsCard
import com.solrivia.app.ui.common.TileMenuDialog
import com.solrivia.app.ui.common.hubItems
import com.solrivia.app.ui.common.rememberHubBrand
import com.solrivia.app.ui.nav.ExitPromptDisposable
import kotlinx.coroutines.flow.map

/**
 * TV Home: the hub rail beside the home rows. Favorite channels, movies and series come first,
 * then the catalog rows, with Recently viewed right after Continue watching. Holding OK (or the
 * Menu key) on a Continue watching or Recently viewed tile opens its remove menu; Back asks
 * before leaving the app.
 */
@Composable
fun HomeScreen(
    graph: AppGraph,
    nav: NavController,
) {
    // The factory always builds HomeViewModel from graph; it is only requested for that class.
    val model: HomeViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = HomeViewModel(graph) as T
    })

    // On each resume: a moved refresh generation forces a full rebuild; otherwise Continue
    // watching is refetched and the catalog gets its staleness check.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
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
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // Landing: once a live account is known, jump a single time to the chosen landing route.
    val liveAccountKeys = model.content?.let { c ->
        c.xtreamSections.filter { it.hasLive }.map { it.accountKey } +
            c.cloudTvSections.filter { it.hasLive }.map { it.accountKey }
    } ?: emptyList()
    LaunchedEffect(liveAccountKeys.firstOrNull()) {
        if (liveAccountKeys.isEmpty()) return@LaunchedEffect
        if (graph.landingApplied) return@LaunchedEffect
        // Set before navigating, so a re-run cannot navigate twice.
        graph.landingApplied = true
        landingRoute(graph, liveAccountKeys)?.let { nav.navigate(it) }
    }

    // The tile whose remove menu is open: (item, in Continue watching, opened by holding OK).
    var tileMenu by remember { mutableStateOf<Triple<ContentItem, Boolean, Boolean>?>(null) }
    // True from a long-press opening the menu until the held OK is released, so the release
    // does not act on the menu.
    var heldOkPending by remember { mutableStateOf(false) }
    var exitOpen by remember { mutableStateOf(false) }

    // The recordings entry shows while recording storage is on or a recording is running.
    val storageOn by remember(graph) { graph.recorder.prefs.form.map { it.mode != StorageMode.OFF } }
        .collectAsState(initial = false)
    val activeRecordings by graph.recorder.active.collectAsState()
    val content = model.content
    val brand = rememberHubBrand(graph)

    // The provider's guide offer, held back while the remove menu or the exit prompt is open.
    PortalEpgOfferHost(graph, content, tileMenu != null || exitOpen)

    // Back on Home asks before leaving the app; a menu open on top takes Back first.
    BackHandler(enabled = tileMenu == null && !exitOpen) { exitOpen = true }

    HubScaffold(
        items = hubItems(
            content,
            storageOn || activeRecordings.isNotEmpty(),
            nav,
            onRefreshAll = { model.refreshAll() },
            refreshBusy = model.refreshing && !model.loading,
        ),
        selectedId = "home",
        collapsible = true,
        title = brand?.name?.takeIf { it.isNotBlank() } ?: stringResource(R.string.app_name),
        logoUrl = brand?.logoUrl.orEmpty(),
    ) {
        if (model.loading && content == null) {
            LoadingBox()
        } else {
            HomeRows(graph, nav, model, content, tileMenu != null, heldOkPending) { item, isContinue, viaLongPress ->
                heldOkPending = viaLongPress
                tileMenu = Triple(item, isContinue, viaLongPress)
            }
        }
    }

    tileMenu?.let { (item, isContinue, viaLongPress) ->
        TileMenuDialog(
            item.title,
            if (isContinue) "Remove from Continue watching" else "Remove from Recently viewed",
            { tileMenu = null; model.remove(item, isContinue) },
            { tileMenu = null },
            viaLongPress = viaLongPress,
            onHeldOkReleased = { heldOkPending = false },
        )
    }

    if (exitOpen) {
        val activity = LocalContext.current as? Activity
        // Marks the prompt open for the rest of the app; ExitPromptDisposable clears the flag
        // when the dialog leaves composition.
        DisposableEffect(Unit) {
            graph.exitPromptOpen.value = true
            ExitPromptDisposable(graph)
        }
        ConfirmDialog(
            title = "Exit",
            body = "Leave the app?",
            confirmLabel = "Exit",
            onConfirm = { exitOpen = false; activity?.finish() },
            onDismiss = { exitOpen = false },
        )
    }
}

/** The scrolling column of Home: banners, favorites, then the catalog rows. */
@Composable
private fun HomeRows(
    graph: AppGraph,
    nav: NavController,
    model: HomeViewModel,
    content: HomeContent?,
    menuOpen: Boolean,
    heldOkPending: Boolean,
    openMenu: (ContentItem, Boolean, Boolean) -> Unit,
) {
    // Tile clicks: series open their show page, movies their detail page (or play at once when
    // asked), favorite live channels open in the favorites category.
    val onTile: (ContentItem, Boolean) -> Unit = { item, playNow ->
        when (item.source) {
            SourceKind.XTREAM_SERIES -> nav.navigate("xcshow/${item.sourceAccountId}/${item.id}")
            SourceKind.EMBY_SERIES -> nav.navigate("embyshow/${item.id}")
            SourceKind.XTREAM_VOD, SourceKind.EMBY_MOVIE -> {
                if (playNow) {
                    model.play(item, nav)
                } else {
                    // Handed over before navigating, so the detail screen finds it when it starts.
                    graph.playbackGateway.pendingDetail = item
                    nav.navigate("moviedetails")
                }
            }
            SourceKind.XTREAM_LIVE -> nav.navigate("live/${item.sourceAccountId}?stream=${item.id}&cat=__favorites__")
            else -> model.play(item, nav)
        }
    }
    // Recently viewed live tiles open in the recent category instead.
    val onRecentTile: (ContentItem, Boolean) -> Unit = { item, playNow ->
        if (item.source == SourceKind.XTREAM_LIVE) nav.navigate("live/${item.sourceAccountId}?stream=${item.id}&cat=__recent__")
        else onTile(item, playNow)
    }
    val onMenu: (ContentItem, Boolean) -> Unit = { item, viaLongPress -> openMenu(item, false, viaLongPress) }
    val onMenuContinue: (ContentItem, Boolean) -> Unit = { item, viaLongPress -> openMenu(item, true, viaLongPress) }
    val notice by graph.homeNotice.collectAsState()
    val favoriteChannels = model.favoriteChannels
    val favoriteTitles = model.favoriteTitles
    val recentItems = model.recentlyViewed.map { it.item }
    val labels = serviceLabeler(content)
    val recentLabel = remember(model) { RecentlyViewedLabelFunction(model) }

    Column(Modifier.fillMaxSize()) {
        EmbySignedOutCard(graph, nav, Modifier.padding(horizontal = 24.dp, vertical = 8.dp))
        PortalAdditionsCard(graph, nav, Modifier.padding(horizontal = 24.dp, vertical = 8.dp))
        LazyColumn(state = rememberLazyListState(), contentPadding = PaddingValues(vertical = 16.dp)) {
            notice?.let { n -> item(key = "notice") { Text(n, Modifier.padding(horizontal = 24.dp, vertical = 8.dp)) } }
            content?.errors?.takeIf { it.isNotEmpty() }?.let { errors ->
                item(key = "errors") {
                    ErrorText(errors.joinToString("\n"), Modifier.padding(horizontal = 24.dp, vertical = 8.dp))
                }
            }
            if (favoriteChannels.isNotEmpty()) {
                mediaRow("Favorite Channels", "favchannels", favoriteChannels.map { it.toChannelContentItem() }, false, onTile, labels, menuOpen, heldOkPending, null)
            }
            val favoriteRows = favoriteTitles.splitFavoriteTitles()
            if (favoriteRows.movies.isNotEmpty()) mediaRow("Favorite Movies", "favmovies", favoriteRows.movies, false, onTile, labels, menuOpen, heldOkPending, null)
            if (favoriteRows.series.isNotEmpty()) mediaRow("Favorite Series", "favseries", favoriteRows.series, false, onTile, labels, menuOpen, heldOkPending, null)

            val rows = content?.rows ?: emptyList()
            if (rows.isEmpty() && recentItems.isEmpty() && favoriteTitles.isEmpty() && favoriteChannels.isEmpty()) {
                item(key = "empty") {
                    Text(
                        "Nothing here yet. Add a service in Settings.",
                        modifier = Modifier.padding(24.dp),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            } else {
                // Recently viewed goes right after Continue watching, or on top without it.
                val continueIndex = rows.indexOfFirst { it.key == "continue" }
                if (continueIndex < 0 && recentItems.isNotEmpty()) {
                    mediaRow("Recently viewed", "recent", recentItems, false, onRecentTile, recentLabel, menuOpen, heldOkPending, onMenu)
                }
                rows.forEachIndexed { i, row ->
                    val isContinue = row.key == "continue"
                    mediaRow(row.title, row.key, row.items, isContinue, onTile, null, menuOpen, heldOkPending, if (isContinue) onMenuContinue else null)
                    if (i == continueIndex && recentItems.isNotEmpty()) {
                        mediaRow("Recently viewed", "recent", recentItems, false, onRecentTile, recentLabel, menuOpen, heldOkPending, onMenu)
                    }
                }
                item(key = "bottom") { Spacer(Modifier.height(24.dp)) }
            }
        }
    }
}

/** One titled, horizontally scrolling row of [MediaRowItemContent] tiles. */
private fun LazyListScope.mediaRow(
    title: String,
    key: String,
    rowItems: List<ContentItem>,
    isContinue: Boolean,
    onTile: (ContentItem, Boolean) -> Unit,
    subtitleOverride: ((ContentItem) -> String?)?,
    menuOpen: Boolean,
    heldOkPending: Boolean,
    onMenu: ((ContentItem, Boolean) -> Unit)?,
) {
    item(key = key) {
        Text(
            title,
            modifier = Modifier.padding(start = 24.dp, top = 12.dp, bottom = 6.dp),
            style = MaterialTheme.typography.titleMedium,
        )
        val tiles = MediaRowItemContent(rowItems, subtitleOverride, menuOpen, heldOkPending, onMenu, onTile, isContinue)
        LazyRow(contentPadding = PaddingValues(horizontal = 24.dp)) {
            items(rowItems.size) { index -> with(tiles) { Tile(index) } }
        }
    }
}

/** Favorite movies and favorite series, each for its own row; other kinds are left out. */
fun List<ContentItem>.splitFavoriteTitles(): FavoriteTitleRows = FavoriteTitleRows(
    movies = filter { it.source == SourceKind.XTREAM_VOD || it.source == SourceKind.EMBY_MOVIE },
    series = filter { it.source == SourceKind.XTREAM_SERIES || it.source == SourceKind.EMBY_SERIES },
)

/** A favorite channel as a live tile, keyed by its account so a click opens that account's player. */
fun FavoriteChannel.toChannelContentItem(): ContentItem = ContentItem(
    source = SourceKind.XTREAM_LIVE,
    id = streamId.toString(),
    title = name,
    imageUrl = logo.takeIf { it.isNotBlank() },
    sourceAccountId = accountKey,
)

/**
 * Labels a tile with the service it comes from (the account's display name, or "Emby"), so
 * favorites from several services can be told apart. A tile whose service is unknown keeps its
 * own subtitle.
 */
fun serviceLabeler(content: HomeContent?): (ContentItem) -> String {
    val names = content?.let { c ->
        c.xtreamSections.associate { it.accountKey to it.displayName } +
            c.cloudTvSections.associate { it.accountKey to it.displayName }
    } ?: emptyMap()
    return { item ->
        when (item.source) {
            SourceKind.EMBY_MOVIE, SourceKind.EMBY_SERIES, SourceKind.EMBY_EPISODE, SourceKind.EMBY_COLLECTION -> "Emby"
            else -> item.sourceAccountId?.let { names[it] } ?: item.subtitle.orEmpty()
        }
    }
}
