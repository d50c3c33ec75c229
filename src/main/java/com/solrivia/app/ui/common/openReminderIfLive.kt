package com.solrivia.app.ui.common

import android.net.Uri
import androidx.navigation.NavHostController
import com.solrivia.app.AppGraph
import com.solrivia.app.data.reminders.ReminderTune

/** Deep-link a program reminder into the Live Channel screen if the program hasn't ended and its account still exists. */
suspend fun openReminderIfLive(graph: AppGraph, target: ReminderTune, nav: NavHostController): Boolean {
    val allowed = graph.accounts.currentXtreamAccounts().map { it.key } +
        graph.accounts.currentCloudTvAccounts().map { it.key }
    // Ending exactly now counts as ended; the key must match an Xtream or Cloud TV account.
    if (target.stopMs <= System.currentTimeMillis() || target.accountKey !in allowed) return false
    val category = Uri.encode(target.categoryId)
    nav.navigate("live/${Uri.encode(target.accountKey)}?stream=${target.streamId}&cat=$category") {
        // Keeps home beneath the live screen, clearing anything stacked above it.
        popUpTo("home")
        launchSingleTop = true
    }
    return true
}
