/*
 * Renders a library browsing screen for one catalog kind: a title, an optional sort and filter
 * bar, a category rail and a poster grid. All data and choices live in a LibraryViewModel keyed by
 * kind and refId. The screen reads its fields and sends user actions back through selectRail,
 * applyFilter, clearFilter, renameCategory and hideCategory. Xtream libraries page through a
 * Paging flow, while others read a plain list that grows through loadMore as the grid scrolls near
 * its end. Each rail category has an options menu whose Rename and Hide dialogs are driven by
 * local state, and hiding must pass a parental gate first.
 */
package com.solrivia.app.ui.library

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.paging.LoadState
import androidx.paging.compose.collectAsLazyPagingItems
import androidx.paging.compose.itemKey

import com.solrivia.app.AppGraph
import com.solrivia.app.data.catalog.ContentItem
import com.solrivia.app.data.catalog.SourceKind
import com.solrivia.app.data.emby.WatchedFilter
import com.solrivia.app.ui.common.ActionsDialog
import com.solrivia.app.ui.common.ConfirmDialog
import com.solrivia.app.ui.common.ErrorText
import com.solrivia.app.ui.common.ListRow
import com.solrivia.app.ui.common.LoadingBox
import com.solrivia.app.ui.common.PosterCard
import com.solrivia.app.ui.common.TvButton
import com.solrivia.app.ui.common.TvOutlinedButton
import com.solrivia.app.ui.common.TvTextButton
import com.solrivia.app.ui.common.TvTextEditDialog
import com.solrivia.app.ui.common.onKey
import com.solrivia.app.ui.common.rememberOkLongPress
import com.solrivia.app.ui.common.rememberParentalGate
import com.solrivia.app.ui.mode.LocalIsMobile

import java.util.Calendar

private const val COLLECTIONS_RAIL = "__collections__"

// The kinds that open newest-first by default (see [defaultLibraryFilter]).
private val NEWEST_FIRST_KINDS = setOf(
    "xc_vod", "xc_series", "embylib", "emby_movies", "emby_series", "embycollection",
)

/** The filter a library opens with: newest-first for the kinds in [NEWEST_FIRST_KINDS],
 *  otherwise the plain default. */
fun defaultLibraryFilter(kind: String): LibraryFilter =
    if (opensNewestFirst(kind))
        /**
         * For example, kind "xc_vod" opens sorted by DATE_ADDED descending, while a kind outside
         * the set gets whatever LibraryFilter's own defaults are.
         */
        LibraryFilter(sortBy = LibrarySort.DATE_ADDED, sortDescending = true)
    else LibraryFilter()

/** The "(show everything)" rail row. Newest-first libraries say so. */
fun allRailLabel(kind: String) =
    if (opensNewestFirst(kind)) "All (newest first)" else "All"

/**
 * Both defaultLibraryFilter and allRailLabel use this one check, so the "All (newest first)" label
 * always matches the sort the library opens with.
 */
private fun opensNewestFirst(kind: String) = kind in NEWEST_FIRST_KINDS

/**
 * Library browsing screen.
 * Phone: the category rail becomes a chip row above the grid.
 * TV/tablet: the rail sits on the left of the grid.
 */
@Composable
fun LibraryScreen(
    graph: AppGraph,
    nav: NavController,
    kind: String,
    refId: String? = null,
) {
    // The key gives each kind/refId pair its own ViewModel instance, and a null refId becomes the
    // literal text "null" in the key, as in "xc_vod/null". The factory ignores modelClass and
    // always builds a LibraryViewModel.
    val vm: LibraryViewModel = viewModel(
        key = "$kind/$refId",
        factory = object : ViewModelProvider.Factory {
            // The cast to T cannot be checked at runtime, so the suppression is needed. The cast
            // holds because viewModel is asked for a LibraryViewModel here.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                LibraryViewModel(graph, kind, refId) as T
        },
    )

    // A new rail or filter starts the grid from the top.
    val gridState = remember(vm.selectedRailId, vm.filter) {
        // Keying remember on rail and filter discards the old scroll state, so the new result list
        // starts at index 0 and does not inherit the previous list's offset.
        LazyGridState()
    }
    // Infinite scroll: when the grid nears the end of the loaded items, fetch the next page.
    val nearEnd by remember(gridState) {
        // derivedStateOf only reports a change when the Boolean flips, so normal scrolling does
        // not restart the effect below. With 40 items loaded, the threshold is 40 − 12 = 28. An
        // empty grid gives last = −1, which reads as false.
        derivedStateOf {
            val last = gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            last >= 0 && last >= vm.items.size - 12
        }
    }
    // The effect restarts only when nearEnd changes, so loadMore runs once each time nearEnd goes
    // from false to true.
    LaunchedEffect(nearEnd) { if (nearEnd) vm.loadMore() }

    val isMobile = LocalIsMobile.current
    // Phones use 12dp padding on every side; other layouts use 40dp horizontal and 16dp vertical
    // padding.
    val hPad = if (isMobile) 12.dp else 40.dp
    val vPad = if (isMobile) 12.dp else 16.dp

    // Rail category options — a held OK or Menu on a rail category opens Rename + Hide.
    var hideEntry by remember { mutableStateOf<RailEntry?>(null) }
    // Each menu action clears menuEntry before setting renameEntry or hideEntry, so only one of
    // the three dialogs is showing at a time.
    var menuEntry by remember { mutableStateOf<RailEntry?>(null) }
    // This records whether the menu was opened by a held OK (true) or by the Menu key (false). The
    // value is passed on to ActionsDialog.
    var menuFromLongPress by remember { mutableStateOf(false) }
    var renameEntry by remember { mutableStateOf<RailEntry?>(null) }
    // The gate wraps hideCategory in the Hide confirmation. Its Host is composed at the end of
    // this function with the PIN prompt text.
    val parentalGate = rememberParentalGate(graph)

    Column(Modifier.fillMaxSize().padding(horizontal = hPad, vertical = vPad)) {
        Text(vm.title, style = MaterialTheme.typography.headlineSmall,
            modifier = Modifier.padding(bottom = 12.dp))
        // A ViewModel error shows above the filters and the grid, whatever state the grid itself
        // is in.
        vm.error?.let { ErrorText(it) }

        // Sort + filters where the library supports them. Collections get only the name sorts.
        if (vm.supportsFilters) {
            // For collection lists the bar takes its sort direction from collectionsDescending,
            // not from the filter's own sort fields.
            LibraryFilterBar(
                filter = vm.filter,
                filterIsDefault = vm.filterIsDefault,
                collectionsOnly = vm.collectionsList,
                descending = vm.collectionsDescending,
                canFilterWatched = vm.supportsWatched,
                genres = vm.genreOptions,
                onApply = { vm.applyFilter(it) },
                onClear = { vm.clearFilter() },
            )
        }

        if (isMobile) {
            // On phones the chips only appear when the rail has entries; the grid always fills the
            // remaining space.
            if (vm.rail.isNotEmpty()) LibraryRailChips(vm)
            LibraryGrid(vm, nav, graph, gridState, Modifier.fillMaxSize())
        } else {
            Row(Modifier.fillMaxSize()) {
                if (vm.rail.isNotEmpty()) {
                    // The rail is a fixed 280dp column, and the grid takes the rest of the row
                    // after a 24dp spacer.
                    Column(Modifier.width(280.dp)) {
                        LazyColumn {
                            // Row 0 is "All"; the rest are the rail categories.
                            items(vm.rail.size + 1) { i ->
                                if (i == 0) {
                                    // The "All" row selects a null rail id and gets no options
                                    // menu, so it cannot be renamed or hidden.
                                    LibraryRailRow(vm.allLabel, vm.selectedRailId == null,
                                        onClick = { vm.selectRail(null) }, onMenu = null)
                                } else {
                                    val entry = vm.rail[i - 1]
                                    // menuOpen stays true while any of the three dialogs targets
                                    // this entry. This keeps the row's held-OK tracker from being
                                    // disarmed during the rename or hide step.
                                    LibraryRailRow(entry.name, vm.selectedRailId == entry.id,
                                        onClick = { vm.selectRail(entry.id) },
                                        onMenu = { byLongPress ->
                                            menuFromLongPress = byLongPress
                                            menuEntry = entry
                                        },
                                        menuOpen = menuEntry == entry || renameEntry == entry || hideEntry == entry)
                                }
                            }
                        }
                    }
                    Box(Modifier.width(24.dp))
                }
                LibraryGrid(vm, nav, graph, gridState, Modifier.fillMaxSize())
            }
        }
    }

    menuEntry?.let { entry ->
        ActionsDialog(entry.name,
            buildList {
                // Rename closes the actions dialog and opens the text editor for the same entry.
                add("Rename" to {
                    menuEntry = null
                    renameEntry = entry
                })
                // Offered only when the provider's own name is known.
                vm.railProviderName(entry.id)?.let { providerName ->
                    add("Use the original name ($providerName)" to {
                        menuEntry = null
                        // This passes null as the new name; this is the option labelled as
                        // bringing back the provider's name.
                        vm.renameCategory(entry.id, null)
                    })
                }
                // Hide does not hide the category straight away; it opens the confirmation dialog
                // below.
                add("Hide" to {
                    menuEntry = null
                    hideEntry = entry
                })
            },
            { menuEntry = null },
            menuFromLongPress)
    }

    // The edited text is passed to renameCategory exactly as typed; the hint tells the user that
    // an empty name restores the original.
    renameEntry?.let { entry ->
        TvTextEditDialog(
            entry.name,
            "Rename category",
            false,
            onSave = {
                renameEntry = null
                vm.renameCategory(entry.id, it)
            },
            onDismiss = { renameEntry = null },
            hint = "Done to save  ·  Back to cancel  ·  Empty restores the original name",
        )
    }

    hideEntry?.let { entry ->
        val noun = if (kind == "xc_vod") "movies" else "shows"
        // onConfirm closes the dialog first and then asks the parental gate. hideCategory runs
        // only inside require's callback.
        ConfirmDialog(
            title = "Hide “${entry.name}”?",
            body = "Its $noun leave this list, Search and Home. Show it again from " +
                "Settings > Parental controls > Hidden channels > Choose.",
            confirmLabel = "Hide",
            onConfirm = { hideEntry = null; parentalGate.require { vm.hideCategory(entry.id) } },
            onDismiss = { hideEntry = null },
        )
    }
    // The Host renders the gate's own UI with this prompt as its PIN-setup message.
    parentalGate.Host("Choose a PIN to protect hidden categories.")
}

/**
 * One category row in the library rail. [onMenu] non-null gives it the options menu:
 * a held OK opens it with `true`, the Menu key with `false`.
 */
@Composable
private fun LibraryRailRow(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    onMenu: ((Boolean) -> Unit)?,
    /** Whether this row's options dialog is open; while it isn't, the held-OK tracker is disarmed. */
    menuOpen: Boolean = false,
) {
    // This tracks a held OK key for this row across key events.
    val okHeld = rememberOkLongPress()
    // When the options dialog closes, the tracker is disarmed so an OK press that started earlier
    // cannot reopen the menu on its own.
    LaunchedEffect(menuOpen) { if (!menuOpen) okHeld.armed = false }

    // A preview handler sees key events before ListRow's own click handling, so a held OK can open
    // the menu instead of acting as a click.
    val rowModifier = if (onMenu == null) Modifier else Modifier.onPreviewKeyEvent { ev ->
        // A held OK opens the menu.
        if (okHeld.onKey(ev) { onMenu(true); true }) return@onPreviewKeyEvent true
        // The Menu key opens it on release.
        if (ev.key != Key.Menu) false
        else {
            // The menu opens on KeyUp only, and the KeyDown is consumed as well, so a single press
            // opens it exactly once.
            if (ev.type == KeyEventType.KeyUp) onMenu(false)
            // Consume this Menu key (both down and up) so it doesn't bubble to the activity.
            true
        }
    }
    ListRow(label, selected, onClick = onClick, modifier = rowModifier)
}

/**
 * Shows the non-Xtream grid from vm.items, which grows through loadMore. The checks run in order:
 * loading state, then empty text, then the poster grid with at most one full-width footer row.
 * Xtream libraries are handed off to the paging grid instead.
 */
@Composable
private fun LibraryGrid(vm: LibraryViewModel, controller: NavController, graph: AppGraph, gridState: LazyGridState, modifier: Modifier) {
    // The Xtream path returns early, so the loading and empty checks below apply only to
    // list-backed libraries.
    if (vm.isXtream) { XtreamLibraryGrid(vm, controller, graph, gridState, modifier); return }
    Column(modifier) {
        when {
            // While vm.loading is true, a spinner replaces the whole grid, even if items are
            // already loaded.
            vm.loading -> LoadingBox()
            vm.items.isEmpty() -> Text("Nothing here yet",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium)
            else -> LazyVerticalGrid(columns = GridCells.Adaptive(minSize = 120.dp), state = gridState) {
                items(vm.items.size) { i ->
                    val item = vm.items[i]
                    PosterCard(item, onClick = { openLibraryItem(item, vm, controller, graph) })
                }
                when {
                    // A page error wins over loadingMore, so the footer shows the retry row and
                    // not a spinner. Both footers span the full row.
                    vm.pageError -> item(span = { GridItemSpan(maxLineSpan) }) { PagingErrorRow(vm) }
                    vm.loadingMore -> item(span = { GridItemSpan(maxLineSpan) }) { LoadingMoreIndicator() }
                }
            }
        }
    }
}

/** Open a grid item: shows/collections drill in; movies set the pending detail and open the
 *  details screen; anything else plays. */
private fun openLibraryItem(
    item: ContentItem,
    vm: LibraryViewModel,
    nav: NavController,
    graph: AppGraph,
) = when (item.source) {
        // Xtream show routes carry the account id as well as the item id; the Emby routes carry
        // only the item id.
        SourceKind.XTREAM_SERIES -> nav.navigate("xcshow/${item.sourceAccountId}/${item.id}")
        SourceKind.EMBY_SERIES -> nav.navigate("embyshow/${item.id}")
        SourceKind.EMBY_COLLECTION -> nav.navigate("embycollection/${item.id}")
        SourceKind.XTREAM_VOD, SourceKind.EMBY_MOVIE -> {
            // pendingDetail is set before navigating, so it is already in place when the details
            // route opens.
            graph.playbackGateway.pendingDetail = item
            nav.navigate("moviedetails")
        }
        else -> vm.play(item, nav)
    }

/** Xtream library grid: pages the catalog through [LibraryViewModel.xtItems]. */
@Composable
private fun XtreamLibraryGrid(
    vm: LibraryViewModel,
    controller: NavController,
    graph: AppGraph,
    gridState: LazyGridState,
    modifier: Modifier,
) {
    // The grid reads pages straight from the flow; lazy.itemCount and lazy.loadState drive every
    // branch below.
    val lazy = vm.xtItems.collectAsLazyPagingItems()
    // Latches a failed append or refresh until both are back at NotLoading, so the grid keeps
    // showing the error row instead of a loading row.
    var appendErrorLatched by remember { mutableStateOf(false) }
    val append = lazy.loadState.append
    val refresh0 = lazy.loadState.refresh
    // Loading states leave the latch unchanged; only an Error sets it, and only NotLoading on both
    // states clears it.
    LaunchedEffect(append, refresh0) {
        if (append is LoadState.Error || refresh0 is LoadState.Error) appendErrorLatched = true
        else if (append is LoadState.NotLoading && refresh0 is LoadState.NotLoading) appendErrorLatched = false
    }
    Column(modifier) {
        val refresh = lazy.loadState.refresh
        when {
            // When vm.error is set and there are no items, this shows plain empty text, because
            // the screen already shows that error at the top. Branch order matters: catalog
            // failure, catalog loading, paging refresh error, paging loading, and finally empty.
            lazy.itemCount == 0 && vm.error != null -> Text(
                "Nothing here yet", color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium)
            // The catalog retry uses the ViewModel's own busy flag, while the paging retry below
            // calls lazy.retry with busy always false.
            lazy.itemCount == 0 && vm.xtCatalog == XtCatalogState.FAILED -> RetryBlock(
                vm.xtCatalogError ?: "Couldn't load the catalog",
                busy = vm.xtRetrying,
                onRetry = { vm.retryXtCatalog() })
            lazy.itemCount == 0 && vm.xtCatalog == XtCatalogState.LOADING -> LoadingBox()
            lazy.itemCount == 0 && refresh is LoadState.Error -> RetryBlock(
                refresh.error.message ?: "Couldn't load the catalog",
                busy = false,
                onRetry = { lazy.retry() })
            lazy.itemCount == 0 && refresh is LoadState.Loading -> LoadingBox()
            lazy.itemCount == 0 -> Text(
                "Nothing here yet", color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium)
            else -> LazyVerticalGrid(columns = GridCells.Adaptive(minSize = 120.dp), state = gridState) {
                // Keys keep scroll stable as the async paged snapshot fills in.
                items(lazy.itemCount, key = lazy.itemKey { "${it.sourceAccountId}:${it.id}" }) { i ->
                    val item = lazy[i]
                    // A null slot is a placeholder for an item not yet loaded, so it takes up a
                    // cell but draws nothing.
                    if (item != null) PosterCard(item, onClick = { openLibraryItem(item, vm, controller, graph) })
                }
                when {
                    // A failure shows a retry row instead of the loading row (see [appendErrorLatched]).
                    append is LoadState.Error || appendErrorLatched || refresh is LoadState.Error -> item(span = { GridItemSpan(maxLineSpan) }) {
                        // AppendErrorItem is given both load states and the paging items, so it
                        // can decide on its own what to retry.
                        AppendErrorItem(append = append, refresh = refresh, lazy = lazy)
                    }
                    // The loading row only appears when no error is showing and the latch is
                    // clear.
                    append is LoadState.Loading -> item(span = { GridItemSpan(maxLineSpan) }) { LoadingRow() }
                }
            }
        }
    }
}

/** First-load failure + retry; a retry while [busy] is ignored. */
@Composable
private fun RetryBlock(message: String, busy: Boolean, onRetry: () -> Unit) {
    // The button label shows "Loading…" while busy, and clicks are dropped until busy clears.
    Column {
        ErrorText(message)
        Box(Modifier.padding(top = 8.dp)) {
            TvOutlinedButton(onClick = { if (!busy) onRetry() }) {
                Text(if (busy) "Loading…" else "Retry")
            }
        }
    }
}

/** Phone-only substitute for the [LibraryRailRow] rail. */
@Composable
private fun LibraryRailChips(vm: LibraryViewModel) {
    // The chips scroll sideways so a long rail never wraps; "All" always comes first.
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        RailChip(
            label = vm.allLabel,
            selected = vm.selectedRailId == null,
            onClick = { vm.selectRail(null) },
        )
        vm.rail.forEach { entry ->
            RailChip(
                label = entry.name,
                selected = vm.selectedRailId == entry.id,
                onClick = { vm.selectRail(entry.id) },
            )
        }
    }
}

/**
 * The selected chip is drawn as a filled button and every other chip as an outlined one; labels
 * stay on one line.
 */
@Composable
private fun RailChip(label: String, selected: Boolean, onClick: () -> Unit) {
    if (selected) {
        TvButton(onClick = onClick) { Text(label, maxLines = 1) }
    } else {
        TvOutlinedButton(onClick = onClick) { Text(label, maxLines = 1) }
    }
}

/**
 * Sort + filter row above the library grid (Movies/Series). The Clear button shows for whichever
 * controls are showing: a non-default filter set, or a descending collection sort.
 */
@Composable
private fun LibraryFilterBar(
    filter: LibraryFilter,
    filterIsDefault: Boolean,
    collectionsOnly: Boolean,
    descending: Boolean,
    canFilterWatched: Boolean,
    genres: List<String>,
    onApply: (LibraryFilter) -> Unit,
    onClear: () -> Unit,
) {
    // The year is read once when this composable enters the composition. If the current year is Y,
    // the Year menu lists Y − 1975 + 1 years plus "Any".
    val currentYear = remember { Calendar.getInstance().get(Calendar.YEAR) }
    Row(
        Modifier.fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // For collection lists the shown label comes from descending, because only the name sorts
        // apply there.
        FilterDropdown(
            label = "Sort",
            // Collections offer only the name sorts.
            selected = if (collectionsOnly) (if (descending) "Name (Z–A)" else "Name (A–Z)") else sortLabel(filter),
            options = buildList {
                // Every option copies the current filter, so changing the sort keeps the year,
                // rating, genre, watched and favorites choices.
                add("Name (A–Z)" to { onApply(filter.copy(sortBy = LibrarySort.NAME, sortDescending = false)) })
                add("Name (Z–A)" to { onApply(filter.copy(sortBy = LibrarySort.NAME, sortDescending = true)) })
                if (!collectionsOnly) {
                    // Every sort other than Name has no ascending option and always applies
                    // descending.
                    add("Recently added" to { onApply(filter.copy(sortBy = LibrarySort.DATE_ADDED, sortDescending = true)) })
                    add("Year" to { onApply(filter.copy(sortBy = LibrarySort.YEAR, sortDescending = true)) })
                    // Release date is offered only where the watched filters are.
                    if (canFilterWatched) {
                        add("Release date" to { onApply(filter.copy(sortBy = LibrarySort.PREMIERE_DATE, sortDescending = true)) })
                    }
                    add("Highest rated" to { onApply(filter.copy(sortBy = LibrarySort.RATING, sortDescending = true)) })
                }
            },
        )

        if (!collectionsOnly) {
            FilterDropdown(
                label = "Year",
                selected = filter.year?.toString() ?: "Any",
                options = buildList {
                    add("Any" to { onApply(filter.copy(year = null)) })
                    // Years are listed newest first, from the current year down to 1975 inclusive.
                    for (y in currentYear downTo 1975) add(y.toString() to { onApply(filter.copy(year = y)) })
                },
            )
            FilterDropdown(
                label = "Rating",
                selected = filter.minRating?.let { "${it.toInt()}+" } ?: "Any",
                options = listOf(
                    "Any" to { onApply(filter.copy(minRating = null)) },
                    "6+" to { onApply(filter.copy(minRating = 6.0)) },
                    "7+" to { onApply(filter.copy(minRating = 7.0)) },
                    "8+" to { onApply(filter.copy(minRating = 8.0)) },
                    "9+" to { onApply(filter.copy(minRating = 9.0)) },
                ),
            )
            // The genre dropdown lists the library's own genres and is hidden when there are none.
            if (genres.isNotEmpty()) {
                FilterDropdown(
                    label = "Genre",
                    selected = filter.genre ?: "Any",
                    options = buildList {
                        add("Any" to { onApply(filter.copy(genre = null)) })
                        // Genres appear in the order the ViewModel supplies them.
                        for (g in genres) add(g to { onApply(filter.copy(genre = g)) })
                    },
                )
            }
            if (canFilterWatched) {
                FilterDropdown(
                    label = "Show",
                    selected = watchedLabel(filter.watched),
                    options = listOf(
                        "All" to { onApply(filter.copy(watched = WatchedFilter.ALL)) },
                        "Unwatched" to { onApply(filter.copy(watched = WatchedFilter.UNWATCHED)) },
                        "In progress" to { onApply(filter.copy(watched = WatchedFilter.IN_PROGRESS)) },
                        "Watched" to { onApply(filter.copy(watched = WatchedFilter.WATCHED)) },
                    ),
                )
                // The star button flips favoritesOnly on each press while keeping the rest of the
                // filter.
                TvOutlinedButton(onClick = { onApply(filter.copy(favoritesOnly = !filter.favoritesOnly)) }) {
                    Text(if (filter.favoritesOnly) "★ Favorites" else "☆ Favorites")
                }
            }
        }

        // Collection lists clear by going back to Name A–Z ascending through onApply, not through
        // onClear. Other lists show Clear whenever the filter differs from the default.
        if (if (collectionsOnly) descending else !filterIsDefault) {
            TvTextButton(onClick = {
                if (collectionsOnly) onApply(filter.copy(sortBy = LibrarySort.NAME, sortDescending = false)) else onClear()
            }) { ClearFilterLabel() }
        }
    }
}

@Composable
private fun FilterDropdown(
    label: String,
    selected: String,
    options: List<Pair<String, () -> Unit>>,
) {
    // Each dropdown keeps its own open flag, so opening one menu does not affect the others.
    var open by remember { mutableStateOf(false) }
    Box {
        TvOutlinedButton(onClick = { open = true }) { Text("$label: $selected") }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Choosing an item closes the menu first and then runs its action.
            options.forEach { (text, action) ->
                DropdownMenuItem(text = { Text(text) }, onClick = { open = false; action() })
            }
        }
    }
}

/**
 * The descending flag only affects the Name labels. For example, DATE_ADDED ascending still reads
 * "Recently added", and an ascending Name sort falls through to "Name (A–Z)".
 */
private fun sortLabel(f: LibraryFilter): String = when {
    f.sortBy == LibrarySort.DATE_ADDED -> "Recently added"
    f.sortBy == LibrarySort.YEAR -> "Year"
    f.sortBy == LibrarySort.PREMIERE_DATE -> "Release date"
    f.sortBy == LibrarySort.RATING -> "Highest rated"
    f.sortBy == LibrarySort.NAME && f.sortDescending -> "Name (Z–A)"
    else -> "Name (A–Z)"
}

/**
 * This when is used as an expression with no else branch, so every WatchedFilter value must have a
 * label here or the code will not compile.
 */
private fun watchedLabel(w: WatchedFilter): String = when (w) {
    WatchedFilter.ALL -> "All"
    WatchedFilter.UNWATCHED -> "Unwatched"
    WatchedFilter.IN_PROGRESS -> "In progress"
    WatchedFilter.WATCHED -> "Watched"
}
