/*
 * Builds the sports screen from a SportsViewModel scoped to one account. The screen has a row of
 * day and layout chips, a scrolling league row, a status row, and then one body chosen from the
 * view model's state. The lifecycle switches the view model on and off, and every chip forwards
 * its choice to it. Game bodies are lazy lists or grids, while Events mode lists channels grouped
 * by sport. Tuning looks up the game's match at click time and navigates to the live route.
 */
package com.solrivia.app.ui.sports

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.solrivia.app.AppGraph
import com.solrivia.app.data.sports.SportsEvent
import com.solrivia.app.data.sports.SportsGame
import com.solrivia.app.ui.common.LoadingBox
import com.solrivia.app.ui.common.formatClock
import com.solrivia.app.ui.live.PanelRow
import com.solrivia.app.ui.nav.liveRoute

/**
 * The sports guide of [accountKey]: the resolver's games for yesterday, today or tomorrow, by
 * league, each with the live channel that carries it; or, in Events mode, the account's event
 * channels by sport. Choosing a matched game opens the live player on its channel.
 */
@Composable
fun SportsScreen(graph: AppGraph, nav: NavHostController, accountKey: String) {
    // The key ties the view model to the account, so each account gets its own instance; the
    // factory runs only when the store has none for that key.
    val vm: SportsViewModel = viewModel(
        key = "sports/$accountKey",
        factory = object : ViewModelProvider.Factory {
            // create is generic, so this cast is unchecked; it holds because this factory only
            // ever builds SportsViewModel.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                SportsViewModel(graph, accountKey) as T
        },
    )
    // The view model refreshes only while the screen is in the foreground.
    val owner = LocalLifecycleOwner.current
    // Keyed on owner, so a new lifecycle owner gets the observer added again. The block must end
    // in a DisposableEffectResult, which LifecycleObserverDisposable supplies.
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> vm.setActive(true)
                Lifecycle.Event.ON_PAUSE -> vm.setActive(false)
                else -> Unit
            }
        }
        owner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(owner, observer, vm)
    }
    // Reads vm.matches at click time, so a match found after the row was drawn is still used; an
    // id without a match does nothing.
    val onTune: (String) -> Unit = { gameId ->
        vm.matches[gameId]?.channel?.let { nav.navigate(liveRoute(accountKey, it)) }
    }
    val firstRowFocus = remember { FocusRequester() }

    Column(Modifier.fillMaxSize().padding(24.dp)) {
        Text("Sports", style = MaterialTheme.typography.headlineSmall)
        Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            listOf(-1 to "Yesterday", 0 to "Today", 1 to "Tomorrow").forEach { (offset, label) ->
                Chip(label, vm.dayOffset == offset, offset == 0 || vm.canSwitchDays) { vm.selectDay(offset) }
            }
            // LayoutChips returns a composable lambda, which is invoked here inside the Row.
            LayoutChips(vm)()
        }
        LeagueChips(vm)
        Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            StatusBlock(vm)()
        }
        val error = vm.error
        // Branch order matters: Events mode wins over loading and errors, and loading hides any
        // error.
        when {
            vm.showEvents -> EventChannels(vm, accountKey, nav)
            vm.loading -> LoadingBox(Modifier.fillMaxWidth())
            error != null -> Row(verticalAlignment = Alignment.CenterVertically) {
                Text(error, color = MaterialTheme.colorScheme.error)
                Chip("Try again", false, true) { vm.retry() }
            }
            else -> Games(graph, vm, firstRowFocus, onTune)
        }
    }
}

/** All, then the day's leagues (soccer leagues also under one "All soccer"), then Events. */
@Composable
private fun LeagueChips(vm: SportsViewModel) {
    val leagues = vm.day?.leagues.orEmpty()
    Row(Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 4.dp)) {
        Chip("All", vm.league == null && !vm.showEvents, true) { vm.selectLeague(null) }
        // The All soccer chip appears only when two or more of the day's leagues have the soccer
        // sport; with a single soccer league it is not shown.
        if (leagues.count { it.sport == SportsViewModel.SOCCER_SPORT } > 1) {
            Chip("All soccer", vm.league == SportsViewModel.SOCCER_ALL && !vm.showEvents, true) {
                vm.selectLeague(SportsViewModel.SOCCER_ALL)
            }
        }
        leagues.forEach { l ->
            Chip(l.name, vm.league == l.id && !vm.showEvents, true) { vm.selectLeague(l.id) }
        }
        vm.promotedEventSports.forEach { s ->
            Chip(s.label, vm.showEvents && vm.eventSport == s, true) { vm.selectEventSport(s) }
        }
        // Selected only in Events mode with no sport filter. A click switches modes first and then
        // asks the view model to warm the event channels.
        Chip("Events", vm.showEvents && vm.eventSport == null, true) {
            vm.selectEvents()
            vm.warmEventChannels()
        }
    }
}

/** The List layout (unfinished games, then the day's events) or the Scores grid (every game). */
@Composable
private fun Games(graph: AppGraph, vm: SportsViewModel, firstRowFocus: FocusRequester, onTune: (String) -> Unit) {
    // Maps league id to display name; if two leagues share an id, the later name wins.
    val leagueNames = vm.day?.leagues.orEmpty().associate { it.id to it.name }
    // Any of matching, EPG checking or channel loading makes unmatched, unfinished games say
    // Checking channels….
    val checking = vm.matching || vm.epgChecking || vm.channelsLoading
    val failed = vm.channelsError != null
    // Keys every item by game id, so the item lists must hold only SportsGame values with distinct
    // ids. Lazy layouts reject duplicate keys, and the cast fails on anything else.
    val key: (Int, Any) -> Any = { _, item -> (item as SportsGame).id }
    if (vm.layout == SportsViewModel.Layout.SCORES) {
        val items: List<Any> = vm.scoreGames
        // Text returns Unit, so this draws the empty message and leaves the function early.
        if (items.isEmpty()) return Text("No games on this day.")
        val content = GridItemContent(items, graph, leagueNames, vm, checking, failed, firstRowFocus, onTune)
        LazyVerticalGrid(GridCells.Adaptive(280.dp), Modifier.fillMaxSize()) {
            // Every card spans one cell; Adaptive(280.dp) fits three columns into a 900 dp wide
            // grid.
            items(
                count = items.size,
                key = GridItemKey(key, items),
                span = GridItemSpanLookup({ _, _, _ -> GridItemSpan(1) }, items),
                contentType = GridItemContentType(items),
            ) { content(this, it) }
        }
    } else {
        val items: List<Any> = vm.listGames
        val events = vm.day?.events.orEmpty()
        // The empty message shows only when there are neither games nor events.
        if (items.isEmpty() && events.isEmpty()) return Text("No more games on this day.")
        val content = ListItemContent(items, graph, leagueNames, vm, checking, failed, firstRowFocus, false, onTune)
        LazyColumn(Modifier.fillMaxSize()) {
            items(count = items.size, key = ListItemKey(key, items), contentType = ListItemContentType(items)) {
                content(this, it)
            }
            // Event rows have no key, so they are tracked by position after the games.
            items(events.size) { EventRow(events[it], leagueNames) }
        }
    }
}

/** One of the day's events (a draw, a regatta): name, time and place. */
@Composable
private fun EventRow(event: SportsEvent, leagueNames: Map<String, String>) {
    // start is multiplied by 1000 to reach the milliseconds formatClock takes; all-day events show
    // a label instead.
    val time = if (event.allDay) "All day" else formatClock(event.start * 1000L)
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
        Text(event.name, style = MaterialTheme.typography.bodyLarge)
        Text(
            listOf(time, leagueNames[event.league] ?: event.league, event.venue).filter { it.isNotBlank() }.joinToString(" · "),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/** Events mode: the account's event channels, grouped by sport; choosing one tunes to it. */
@Composable
private fun EventChannels(vm: SportsViewModel, accountKey: String, nav: NavHostController) {
    val err = vm.eventsError
    // With no sport chosen every group is kept; otherwise only the chosen sport's groups remain.
    val groups = vm.eventGroups.filter { vm.eventSport == null || it.sport == vm.eventSport }
    when {
        // Loading and error show only while no groups are at hand, so groups already loaded stay
        // on screen.
        vm.eventsLoading && groups.isEmpty() -> LoadingBox(Modifier.fillMaxWidth())
        err != null && groups.isEmpty() -> Row(verticalAlignment = Alignment.CenterVertically) {
            Text(err, color = MaterialTheme.colorScheme.error)
            Chip("Try again", false, true) { vm.retryEvents() }
        }
        // all is true on an empty list, so having no groups at all also gives this message.
        groups.all { it.channels.isEmpty() } -> Text("No event channels found.")
        else -> LazyColumn(Modifier.fillMaxSize()) {
            groups.filter { it.channels.isNotEmpty() }.forEach { g ->
                item(key = "h-${g.sport}") {
                    Text(g.sport.label, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
                }
                // The key includes the sport, so a channel listed under two sports still gets
                // distinct keys.
                items(g.channels.size, key = { "c-${g.sport}-${g.channels[it].channel.streamId}" }) { i ->
                    val ec = g.channels[i]
                    PanelRow(ec.title, false, false, true, onClick = { nav.navigate(liveRoute(accountKey, ec.channel)) }, subtitle = ec.channel.name)
                }
            }
        }
    }
}
