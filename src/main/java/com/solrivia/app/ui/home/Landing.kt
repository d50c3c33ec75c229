package com.solrivia.app.ui.home

import com.solrivia.app.AppGraph
import com.solrivia.app.data.parental.ParentalPolicy
import com.solrivia.app.data.recent.RecentChannel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first

/**
 * The route the app should open to on its own, per the user's landing-page setting, or null when
 * there are no live accounts or the setting asks for neither the live screen nor the last channel.
 *
 * "Last channel" restores the remembered channel only when it still belongs to one of [liveKeys],
 * is still among the recent channels and passes [playableAtStart]; otherwise it opens the live
 * screen of the remembered account, or of the first live account when nothing usable is remembered.
 */
suspend fun landingRoute(graph: AppGraph, liveKeys: List<String>): String? {
    // With no live accounts the landing setting is never read.
    val fallback = liveKeys.firstOrNull() ?: return null
    return when (graph.prefs.landingPage.first()) {
        "live" -> "live/$fallback"
        "last" -> {
            val remembered = graph.prefs.lastChannel()
            if (remembered == null || remembered.first !in liveKeys) {
                "live/$fallback"
            } else {
                val (accountKey, streamId) = remembered
                val entry = graph.recentChannels.current().firstOrNull {
                    it.accountKey == accountKey && it.streamId == streamId
                }
                // A missing or blocked entry still opens the remembered account, not the first
                // one.
                if (entry == null || !playableAtStart(graph, entry)) {
                    "live/$accountKey"
                } else {
                    "live/$accountKey?stream=$streamId&cat=__recent__"
                }
            }
        }
        else -> null
    }
}

/**
 * Whether a remembered entry may be opened directly: it must still resolve through the channel
 * index, and must not be hidden, or locked while the parental session is locked, for any of the
 * categories it is checked against — its current category and the remembered one.
 */
private suspend fun playableAtStart(
    graph: AppGraph,
    entry: RecentChannel,
): Boolean {
    val parental = graph.parental
    val hiddenCategories = parental.hiddenCategories.first()
    val lockedCategories = parental.lockedCategories.first()
    // Point-in-time read of the session unlock flag.
    val unlocked = graph.parentalSession.unlocked.value

    val resolved = try {
        graph.liveChannels.channelsByIds(entry.accountKey, listOf(entry.streamId))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        return false
    }
    val accountVisible = entry.accountKey in graph.accounts.currentXtreamAccounts().map { it.key }
    // Prefers the resolved stream in the remembered category, else the first one resolved.
    val stream = resolved.firstOrNull { it.categoryId == entry.categoryId } ?: resolved.firstOrNull()
    // When nothing usable resolves, a visible account yields "" (triggering the account-wide check
    // below); only an account missing from the current Xtream accounts falls back to the
    // remembered category.
    val freshCategoryId = stream?.categoryId?.takeIf { it.isNotBlank() }
        ?: if (accountVisible) "" else entry.categoryId

    // No category to check against: any hidden category of the account, or any locked one while
    // the session is locked, blocks the entry.
    if (freshCategoryId.isBlank()) {
        if (hiddenCategories.any { it.accountKey == entry.accountKey }) return false
        if (!unlocked && lockedCategories.any { it.accountKey == entry.accountKey }) return false
    }

    val hiddenChannels = parental.hidden.first()
    val lockedChannels = parental.locked.first()
    // Checks both the current and the remembered category, deduplicated so an unchanged category
    // is checked once.
    for (categoryId in listOf(freshCategoryId, entry.categoryId).distinct()) {
        if (ParentalPolicy.channelHidden(entry.accountKey, entry.streamId, categoryId, hiddenChannels, hiddenCategories)) {
            return false
        }
        // Locked channels and categories only block while the session is locked.
        if (!unlocked &&
            ParentalPolicy.channelLocked(entry.accountKey, entry.streamId, categoryId, lockedChannels, lockedCategories)
        ) {
            return false
        }
    }
    return true
}

/**
 * The landing page is applied only on a start that neither restores a previous state nor was
 * opened for a reminder.
 */
fun reappliesLanding(restoredState: Boolean, openedForReminder: Boolean): Boolean =
    !restoredState && !openedForReminder
