package com.solrivia.app.ui.mobile

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.navigation.NavController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.solrivia.app.AppGraph
import com.solrivia.app.R
import com.solrivia.app.data.prefs.PrefsStore
import com.solrivia.app.ui.common.EpgReminderNavigation
import com.solrivia.app.ui.common.LoadingBox
import com.solrivia.app.ui.mode.LocalIsMobile
import com.solrivia.app.ui.mode.detectDefaultUiMode
import com.solrivia.app.ui.nav.AppNav
import com.solrivia.app.ui.nav.CatchupRoute
import com.solrivia.app.ui.nav.LIVE_ROUTE
import com.solrivia.app.ui.nav.MultiviewRoute
import com.solrivia.app.ui.nav.RecordingsRoute
import com.solrivia.app.ui.nav.SportsRoute
import com.solrivia.app.ui.nav.liveRouteArguments

/** The four main tabs (route, icon, label). */
private val MOBILE_TABS = listOf(
    Triple("home", R.drawable.ic_rail_home, "Home"),
    Triple("live", R.drawable.ic_rail_live_tv, "Live"),
    Triple("search", R.drawable.ic_rail_search, "Search"),
    Triple("settings", R.drawable.ic_rail_settings, "Settings"),
)

/** Routes that show the bottom nav bar. */
private val TAB_ROUTES = MOBILE_TABS.map { it.first }.toSet()

/**
 * Mobile/tablet navigation graph. Single NavHost + bottom NavigationBar — the standard
 * Material 3 pattern.
 */
@Composable
fun MobileNav(graph: AppGraph, remindersEnabled: Boolean = true) {
    val nav = rememberNavController()
    // Stays null until the accounts are checked; NavHost takes its start destination only when
    // first built, so it must not be composed before this is known.
    val startRoute = remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        startRoute.value = startRouteFor(graph)
        // Called after the start route is assigned, so showing the first screen never waits on it.
        graph.prewarmCloudTv()   // warm up Cloud TV once the start route is known
    }
    // Returns early with the loading screen, so NavHost is never created with a placeholder start
    // route.
    val start = startRoute.value ?: return LoadingBox()

    val backStack by nav.currentBackStackEntryAsState()
    val route = backStack?.destination?.route
    // The route is the declared pattern, such as "live/{accountKey}?stream=…", not the plain
    // "live" tab, so the bar hides on detail screens. A null route before the first entry also
    // hides it.
    val showBar = route in TAB_ROUTES

    Scaffold(
        // Edge-to-edge on mobile: no content insets from the Scaffold; screens clear the
        // system bars themselves (see SafeTop() below).
        contentWindowInsets = WindowInsets(0),
        bottomBar = {
            if (showBar) MobileBottomBar(nav, route) // only on the main tabs
        },
    ) { inner ->
        NavHost(nav, startDestination = start, modifier = Modifier.padding(inner)) {
            composable("home") { MobileHomeScreen(graph, nav) }
            composable("live") { MobileNavEntry2(graph, nav).invoke(this, it) }
            composable("search") { SearchDestination(graph, nav)(this, it) }
            composable("portal-add") { PortalAddRoute(graph, nav)(this, it) }
            composable("settings") { SettingsRoute(graph, nav)(this, it) }
            // With tab defaulting to -1, a plain "setup" navigation needs no argument.
            composable(
                "setup?tab={tab}",
                arguments = listOf(navArgument("tab") { type = NavType.IntType; defaultValue = -1 }),
            ) { SetupRoute(graph, nav)(this, it) }

            // Every query argument has a default (stream 0, back false, cs/ce 0, cat/ct null), so
            // "live/<key>" alone is a valid route.
            composable(LIVE_ROUTE, arguments = liveRouteArguments) { SafeTopDestination(graph, nav)(this, it) }
            composable("multiview/{accountKey}") { MultiviewRoute(graph, nav)(this, it) }
            composable("sports/{accountKey}") { SafeTop { SportsRoute(graph, nav)(this, it) } }
            composable("recordings/{accountKey}") { SafeTop { RecordingsRoute(graph, nav)(this, it) } }
            composable("catchup/{accountKey}") { SafeTop { CatchupRoute(graph, nav)(this, it) } }
            composable("dvr") { MobileNavEntry19(graph, nav).invoke(this, it) }

            composable("xcvod/{accountKey}") { MobileNavEntry20(graph, nav).invoke(this, it) }
            composable("xcserieslist/{accountKey}") { MobileNavEntry21(graph, nav).invoke(this, it) }
            composable("xcshow/{accountKey}/{id}") { MobileNavEntry22(graph, nav).invoke(this, it) }
            composable("library/{kind}") { MobileNavEntry23(graph, nav).invoke(this, it) }
            composable("embylib/{parentId}") { SafeTop { MobileNavContent24(graph, nav, it)() } }
            composable("embycollection/{id}") { LibraryDestination(graph, nav)(this, it) }
            composable("embyshow/{id}") { SeriesDestination(graph, nav)(this, it) }

            composable("moviedetails") { MovieDetailsDestination(graph, nav)(this, it) }
            composable("trailer/{videoId}") { TrailerDestination(nav)(this, it) }

            composable("player") { PlaybackDestination(graph, nav)(this, it) }
            composable("vpn") { VpnScreenContent(graph, nav)() }
        }
        EpgReminderNavigation(graph, nav, remindersEnabled)
    }
}

/**
 * The first screen of either layout: "home" once any one kind of account is saved, else "setup".
 * [AppNav] calls this too, so TV and phone always open on the same route.
 */
internal suspend fun startRouteFor(graph: AppGraph): String {
    val accounts = graph.accounts
    // Any one kind of saved account (Xtream, Emby or Cloud TV) starts on "home"; only with
    // none of them does the app open on setup.
    return when {
        accounts.currentXtreamAccounts().isNotEmpty() -> "home"
        accounts.currentEmby() != null -> "home"
        accounts.currentCloudTvAccounts().isNotEmpty() -> "home"
        else -> "setup"
    }
}

/**
 * The app's navigation in the layout picked by the `uiMode` pref ("tv" or "mobile"), or by
 * [detectDefaultUiMode] while it is unset: [MobileNav] with [LocalIsMobile] set for the screens
 * both layouts share, else the TV [AppNav].
 */
@Composable
fun UiModeNav(graph: AppGraph) {
    val context = LocalContext.current
    // Null until the pref is read, so a phone never builds the TV graph first.
    val pref by graph.prefs.uiMode.collectAsState<String, String?>(initial = null)
    val mode = pref ?: return Box(Modifier.fillMaxSize())
    val chosen = if (mode == PrefsStore.UI_MODE_UNSET) detectDefaultUiMode(context) else mode
    val isMobile = chosen == PrefsStore.UI_MODE_MOBILE
    CompositionLocalProvider(LocalIsMobile provides isMobile) {
        if (isMobile) MobileNav(graph) else AppNav(graph)
    }
}

/**
 * Measured status-bar clearance for a phone screen, applied to an explicit full-size Box.
 * With [withNavBar] it also clears the navigation bar.
 */
@Composable
fun SafeTop(withNavBar: Boolean = true, content: @Composable () -> Unit) {
    Box(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()   // clear the status bar (measured, not 0)
            .then(if (withNavBar) Modifier.navigationBarsPadding() else Modifier), // gesture-nav clearance
        content = { content() },
    )
}

@Composable
private fun MobileBottomBar(nav: NavController, current: String?) {
    NavigationBar {
        MOBILE_TABS.forEach { (route, icon, label) ->
            NavigationBarItem(
                selected = current == route,
                onClick = {
                    if (current != route) nav.navigate(route) {
                        // Tab switches pop back to "home" and save the popped screens, so the back
                        // stack does not grow with each switch.
                        popUpTo("home") { saveState = true }
                        launchSingleTop = true
                        // Brings back the state saved for that tab when it is opened again.
                        restoreState = true
                    }
                },
                icon = { Icon(painterResource(icon), contentDescription = label) },
                label = { Text(label) },
            )
        }
    }
}
