/*
 * Renders the search page: a query field, an optional retry row for partial failures, then one of
 * four states chosen from the view model's busy, error and result fields. Results fill a single
 * adaptive grid whose full-width section rows separate channel tiles from movie and series
 * posters. Channel tiles share two pieces of state with the menu dialog: menuHit, the channel
 * whose favorite/hide menu is open, and heldOkPending, set while the OK press that opened it is
 * still down. Poster taps route by source kind, and movies hand their item to the playback gateway
 * before navigating.
 */
package com.solrivia.app.ui.search

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.solrivia.app.AppGraph
import com.solrivia.app.data.catalog.SourceKind
import com.solrivia.app.data.live.LiveHit
import com.solrivia.app.ui.common.TileCard
import com.solrivia.app.ui.common.TileMenuDialog
import com.solrivia.app.ui.common.TvTextButton
import com.solrivia.app.ui.common.TvTextField
import com.solrivia.app.ui.common.ErrorText
import com.solrivia.app.ui.common.LoadingBox
import com.solrivia.app.ui.common.MediaCard
import com.solrivia.app.ui.common.onKey
import com.solrivia.app.ui.common.rememberOkLongPress
import com.solrivia.app.ui.mode.LocalIsMobile
import com.solrivia.app.ui.nav.liveRoute

/**
 * Search screen. The whole page scrolls as ONE grid: a LIVE CHANNELS section on
 * top, then MOVIES & SERIES in the same adaptive poster grid.
 */
@Composable
fun SearchScreen(graph: AppGraph, nav: NavController) {
    // The factory ignores modelClass and always builds a SearchViewModel bound to graph, hence the
    // unchecked cast; viewModel() only calls it when the current owner has no instance yet, so the
    // query and results survive recomposition.
    val model: SearchViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = SearchViewModel(graph) as T
    })
    // Focus the query field on entry.
    val focus = remember { FocusRequester() }
    // Runs once after the first composition, when the field's focusRequester is attached;
    // runCatching swallows any exception so a failed focus request does not end the screen.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    // compact picks the padding and field width, enables touch long-press on channel tiles, and is
    // forwarded with every query change.
    val compact = LocalIsMobile.current
    // Collected as state so that a parental lock change recomposes the screen and channelAction is
    // asked again for every tile and for any open menu.
    val unlocked by graph.parentalSession.unlocked.collectAsState()
    // Channel whose fav/hide menu is open; the flag tells whether a held OK opened it.
    var menuHit by remember { mutableStateOf<Pair<LiveHit, Boolean>?>(null) }
    // True while the OK press that opened the menu is still pending release.
    var heldOkPending by remember { mutableStateOf(false) }
    // The Boolean half of the pair is passed to the dialog as the viaLongPress flag.
    menuHit?.let { (hit, viaLongPress) ->
        val action = model.channelAction(hit, unlocked)
        // If the open channel no longer has an action, for example after the lock state changes,
        // the effect clears menuHit on the next frame instead of showing an empty dialog.
        if (action == null) LaunchedEffect(hit) { menuHit = null } else {
            // Arguments are the channel name, the action label, confirm, dismiss, the long-press
            // flag, and a callback the dialog uses to clear heldOkPending; the remembered lambdas
            // keep stable identities across recompositions.
            TileMenuDialog(
                hit.channel.name,
                action.label,
                remember(model, hit, action) {
                    {
                        // The menu is closed before the favorite change is applied, so the dialog
                        // leaves composition in the same frame as the confirm.
                        menuHit = null
                        model.setFavorite(hit, action)
                    }
                },
                remember { { menuHit = null } },
                viaLongPress,
                remember { { heldOkPending = false } },
            )
        }
    }

    // Compact layouts use 12dp on all sides; otherwise 40dp horizontal and 16dp vertical.
    Column(
        Modifier.fillMaxSize().padding(
            horizontal = if (compact) 12.dp else 40.dp,
            vertical = if (compact) 12.dp else 16.dp,
        ),
    ) {
        Text("Search", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.padding(bottom = 12.dp))
        TvTextField(
            value = model.query,
            onValueChange = remember(model, compact) { { v: String -> model.onQueryChange(v, compact) } },
            placeholder = "Search channels, movies & series",
            modifier = (if (compact) Modifier.fillMaxWidth() else Modifier.width(640.dp))
                .focusRequester(focus),
        )
        // Fixed 16dp gap between the query field and whatever follows.
        Box(Modifier.height(16.dp))

        // A partial failure is shown with a retry button above the results that did arrive.
        if (model.partialError != null && !model.busy) {
            // weight with fill = false lets a long message shrink and wrap without pushing the
            // Retry button off the row.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(model.partialError!!, style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.weight(1f, fill = false))
                // Remembered per model, so the button keeps one click lambda for the screen's
                // lifetime.
                TvTextButton(onClick = remember(model) { { model.retry() } }, modifier = Modifier.padding(start = 8.dp)) {
                    Text("Retry")
                }
            }
            Box(Modifier.height(8.dp))
        }
        when {
            // The spinner replaces the page only when nothing has arrived yet; a search still busy
            // with some channels or titles goes on to the grid.
            model.busy && model.items.isEmpty() && model.channels.isEmpty() -> LoadingBox()
            // Checked before the empty and grid branches, so a full error replaces any results
            // that arrived.
            model.error != null -> { val e = model.error!!; ErrorText(e) }
            model.items.isEmpty() && model.channels.isEmpty() -> {
                // "Type to search…" until a search has finished, then "Nothing matches…".
                if (model.searched) {
                    // The query is trimmed so surrounding spaces do not appear inside the quotes.
                    Text(
                        "Nothing matches “${model.query.trim()}”",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    Text(
                        "Type to search your channels, movies and series",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            else -> LazyVerticalGrid(
                columns = GridCells.Adaptive(120.dp),
                modifier = Modifier.fillMaxSize(),
            ) {
                // Live channels as the first section of the SAME grid, so the whole page
                // scrolls together; a full-width spinner holds their place while loading.
                if (model.channelsLoading && model.channels.isEmpty()) {
                    // Placeholder row spanning every column; it disappears once the first channel
                    // arrives even if loading continues.
                    item(key = "channels-loading", span = { GridItemSpan(maxLineSpan) }) { LoadingBox() }
                }
                if (model.channels.isNotEmpty()) {
                    // Fixed keys on the section rows keep them distinct from the index-keyed
                    // channel tiles.
                    item(key = "channels-title", span = { GridItemSpan(maxLineSpan) }) {
                        SectionTitle("LIVE CHANNELS")
                    }
                    items(model.channels.size) { i ->
                        val hit = model.channels[i]
                        // Evaluated per tile on every recomposition, so lock state changes add or
                        // remove a tile's menu.
                        val hasMenu = model.channelAction(hit, unlocked) != null
                        // Each tile keeps its own long-press tracker, remembered for as long as
                        // that grid item stays composed.
                        val press = rememberOkLongPress()
                        val menuOpen = menuHit != null
                        // Disarm the long-press tracking once no menu is open and no
                        // held OK press is pending.
                        LaunchedEffect(menuOpen, heldOkPending) {
                            if (!menuOpen && !heldOkPending) press.armed = false
                        }
                        // The key handler stays attached while press is armed even if hasMenu
                        // became false, so the rest of an in-progress OK press is still routed
                        // through press.onKey.
                        val gate = if (hasMenu || press.armed) {
                            Modifier.onPreviewKeyEvent(remember(press, hasMenu, hit) {
                                { ev: KeyEvent ->
                                    val wasArmed = press.armed
                                    // Branch order matters: OK events go to the long-press tracker
                                    // first, and only unhandled events are checked for the Menu
                                    // key.
                                    when {
                                        // A long OK press opens the menu for channels that have one.
                                        press.onKey(ev) {
                                            if (hasMenu) {
                                                // Marked pending before the menu opens, so the
                                                // dialog sees that the OK key is still held and can
                                                // ignore its release.
                                                heldOkPending = true
                                                menuHit = hit to true
                                            }
                                            // The lambda's result reports to the tracker whether
                                            // the long press opened anything; tiles without a menu
                                            // report false.
                                            hasMenu
                                        } -> {
                                            // A press that was armed and is now disarmed has
                                            // ended, so nothing is pending any more; the event is
                                            // consumed either way.
                                            if (wasArmed && !press.armed) heldOkPending = false
                                            true
                                        }
                                        // Both Menu key down and up are consumed so neither
                                        // reaches other handlers, but the menu opens only on
                                        // release and is marked as not opened by a held OK.
                                        hasMenu && ev.key == Key.Menu -> {
                                            if (ev.type == KeyEventType.KeyUp) {
                                                heldOkPending = false
                                                menuHit = hit to false
                                            }
                                            true
                                        }
                                        else -> false
                                    }
                                }
                            })
                        } else Modifier
                        // Favorites get a star before the line name; a blank stream icon becomes
                        // null rather than an empty URL.
                        TileCard(
                            title = hit.channel.name,
                            detail = if (model.isFavorite(hit)) "★ ${hit.lineName}" else hit.lineName,
                            imageUrl = hit.channel.streamIcon.ifBlank { null },
                            null,
                            height = 120.dp,
                            aspect = 16f / 9f,
                            // Phones/tablets: long-press a hit to fav/hide it.
                            onLongPress = if (compact && hasMenu) remember(hit) {
                                { heldOkPending = false; menuHit = hit to false }
                            } else null,
                            modifier = gate,
                            // Tap opens the channel's live route.
                            onClick = remember(nav, hit) {
                                {
                                    // The route is built from the hit's account key and channel,
                                    // so channels of the same name on different accounts open
                                    // separately.
                                    nav.navigate(
                                        liveRoute(hit.accountKey, hit.channel),
                                    )
                                }
                            },
                        )
                    }
                }
                // Full-width spinner for the MOVIES & SERIES section until items arrive.
                if (model.loading && model.items.isEmpty()) {
                    // Shown while titles are loading and none have arrived, independent of the
                    // channel section above.
                    item(key = "titles-loading", span = { GridItemSpan(maxLineSpan) }) { LoadingBox() }
                }
                if (model.items.isNotEmpty()) {
                    // Show "MOVIES & SERIES" subheader only when there are also channels
                    // (or channels are still loading).
                    if (model.channels.isNotEmpty() || model.channelsLoading) {
                        // With titles alone on the page the subheader is skipped; it appears only
                        // to separate titles from channels or from the channel spinner.
                        item(key = "titles-title", span = { GridItemSpan(maxLineSpan) }) {
                            SectionTitle("MOVIES & SERIES")
                        }
                    }
                    // Keys are derived from the index, so "title-0" always names the first poster
                    // whatever item it holds.
                    items(model.items.size, key = { "title-$it" }) { i ->
                        val item = model.items[i]
                        MediaCard(
                            item, height = 120.dp, aspect = 2f / 3f,
                            onClick = {
                                when (item.source) {
                                    // Xtream series routes carry both the source account id and
                                    // the item id; Emby series routes carry only the item id.
                                    SourceKind.XTREAM_SERIES -> nav.navigate("xcshow/${item.sourceAccountId}/${item.id}")
                                    SourceKind.EMBY_SERIES -> nav.navigate("embyshow/${item.id}")
                                    // Movies open the detail page.
                                    SourceKind.XTREAM_VOD, SourceKind.EMBY_MOVIE -> {
                                        // The detail route has no argument, so the item is left on
                                        // the playback gateway first; navigating before this
                                        // assignment would open the detail page without its item.
                                        graph.playbackGateway.pendingDetail = item
                                        nav.navigate("moviedetails")
                                    }
                                    else -> model.play(item, nav)
                                }
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shared by both section rows; internal keeps it visible across the module but outside other
 * modules.
 */
@Composable
internal fun SectionTitle(text: String) {
    // Uses titleMedium with 4dp above and 8dp below, separating the header from the first row of
    // tiles.
    Text(text, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 4.dp, bottom = 8.dp))
}
