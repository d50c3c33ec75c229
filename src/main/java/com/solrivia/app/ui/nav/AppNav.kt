package com.solrivia.app.ui.nav

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.Dialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.focus.FocusRequester
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.solrivia.app.AppGraph
import com.solrivia.app.core.Outcome
import com.solrivia.app.data.update.UpdateManifest
import com.solrivia.app.data.xtream.XtLiveStream
import com.solrivia.app.ui.common.EpgReminderHost
import com.solrivia.app.ui.common.EpgReminderNavigation
import com.solrivia.app.ui.common.LoadingBox
import com.solrivia.app.ui.common.SubscriptionReminderHost
import com.solrivia.app.ui.mobile.startRouteFor

/**
 * TV navigation graph: one NavHost over the route classes of this package, plus the app-wide
 * prompts (programme reminders, subscription expiry, the optional update). The start route is
 * Home once any account is saved, else Setup, as on mobile.
 */
@Composable
fun AppNav(graph: AppGraph) {
    val nav = rememberNavController()
    val startRoute = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        startRoute.value = startRouteFor(graph)
        graph.prewarmCloudTv()
    }
    val start = startRoute.value ?: return LoadingBox()

    NavHost(nav, startDestination = start) {
        composable("home") { HomeRoute(graph, nav)(this, it) }
        composable("settings", content = SettingsRoute(graph, nav))
        composable("vpn", content = VpnRoute(graph, nav))
        composable(LIVE_ROUTE, arguments = liveRouteArguments) { LivePlayerRoute(graph, nav)(this, it) }
        composable("catchup/{accountKey}") { CatchupRoute(graph, nav)(this, it) }
        composable("portal-add", content = PortalAddRoute(graph, nav))
        // With tab defaulting to -1, a plain "setup" navigation needs no argument.
        composable(
            "setup?tab={tab}",
            arguments = listOf(navArgument("tab") { type = NavType.IntType; defaultValue = -1 }),
        ) { TvNavEntryContent(graph, nav).Content(this, it) }
        composable("search") { SearchRoute(graph, nav)(this, it) }
        composable("xcvod/{accountKey}") { LibraryVodRoute(graph, nav)(this, it) }
        composable("xcserieslist/{accountKey}") { LibrarySeriesRoute(graph, nav)(this, it) }
        composable("library/{kind}", content = LibraryKindRoute(graph, nav))
        composable("embylib/{parentId}", content = EmbyLibraryRoute(graph, nav))
        composable("embycollection/{id}", content = EmbyCollectionRoute(graph, nav))
        composable("xcshow/{accountKey}/{id}", content = SeriesXcRoute(graph, nav))
        composable("embyshow/{id}", content = EmbySeriesRoute(graph, nav))
        composable("moviedetails", content = MovieDetailsRoute(graph, nav))
        composable("trailer/{videoId}", content = TrailerRoute(nav))
        composable("sports/{accountKey}") { SportsRoute(graph, nav)(this, it) }
        composable("multiview/{accountKey}") { MultiviewRoute(graph, nav)(this, it) }
        composable("player", content = PlaybackRoute(graph, nav))
        composable("recordings/{accountKey}") { RecordingsRoute(graph, nav)(this, it) }
        composable("dvr") { DvrRoute(graph, nav)(this, it) }
    }

    // A reminder on screen holds back the subscription popup; either one holds back the other
    // prompts (the portal guide offer reads appPromptOpen).
    var reminderShown by remember { mutableStateOf(false) }
    var subscriptionShown by remember { mutableStateOf(false) }
    var offer by remember { mutableStateOf<UpdateManifest?>(null) }
    EpgReminderHost(graph, enabled = true, onResult = { reminderShown = it })
    SubscriptionReminderHost(graph, enabled = !reminderShown, onVisibleChange = { subscriptionShown = it })
    EpgReminderNavigation(graph, nav, enabled = true)
    LaunchedEffect(reminderShown, subscriptionShown, offer) {
        graph.appPromptOpen.value = reminderShown || subscriptionShown || offer != null
    }

    // The optional update is offered once per start; a required one never gets here.
    LaunchedEffect(Unit) {
        if (graph.updates.enabled) (graph.updates.check() as? Outcome.Ok)?.value?.let { offer = it }
    }
    offer?.let { manifest ->
        val scope = rememberCoroutineScope()
        val status = remember { mutableStateOf<String?>(null) }
        val busy = remember { mutableStateOf(false) }
        val focus = remember { FocusRequester() }
        val dismiss = { offer = null }
        Dialog(onDismissRequest = { if (!busy.value) dismiss() }) {
            Surface(color = MaterialTheme.colorScheme.surface) {
                UpdatePromptContent(manifest, status, scope, graph, focus, dismiss, busy).Content()
            }
        }
        LaunchedEffect(manifest) { requestStayFocus(focus) }
    }
}

/**
 * The live route for [channel] on [accountKey], in the `live/{accountKey}?stream=…&cat=…` form the
 * live destination declares: the player opens on that channel inside its own category.
 */
fun liveRoute(accountKey: String, channel: XtLiveStream): String =
    "live/${Uri.encode(accountKey)}?stream=${channel.streamId}&cat=${Uri.encode(channel.categoryId)}"

/** The live route with its query arguments, shared by the TV and phone graphs. */
internal const val LIVE_ROUTE = "live/{accountKey}?stream={stream}&cat={cat}&back={back}&cs={cs}&ce={ce}&ct={ct}"

/** Every query argument has a default, so "live/<key>" alone is a valid route. */
internal val liveRouteArguments = listOf(
    navArgument("stream") { type = NavType.IntType; defaultValue = 0 },
    navArgument("cat") { type = NavType.StringType; nullable = true; defaultValue = null },
    navArgument("back") { type = NavType.BoolType; defaultValue = false },
    navArgument("cs") { type = NavType.LongType; defaultValue = 0L },
    navArgument("ce") { type = NavType.LongType; defaultValue = 0L },
    navArgument("ct") { type = NavType.StringType; nullable = true; defaultValue = null },
)
