/*
 * Renders one episode card from the shown season's row at index it, merged with the view model's
 * playback progress.
 */
package com.solrivia.app.ui.details

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.SeriesScreenEpisodeItem(shown: SeasonGroup, vm: SeriesViewModel, isMobile: Boolean, playRow: (EpisodeRow) -> Unit, it: Int) {
    val row = shown.episodes[it]
    // May be null; played then reads false.
    val prog = vm.progress[row.key]
    // A missing duration falls back to the progress record's; a missing thumbnail falls back to
    // the first backdrop, then the cover.
    EpisodeCard(
        title = SeasonList.cardTitle(row, vm.name),
        plot = SeasonList.cardOverview(row.overview),
        duration = SeasonList.durationLabel(row.durationMs ?: prog?.durationMs),
        airDate = row.airDate,
        mediaLine = row.mediaLine,
        thumbUrl = row.thumbUrl ?: vm.backdrops.firstOrNull() ?: vm.cover,
        headers = vm.imageHeaders,
        progress = SeasonList.progressFraction(prog, row.durationMs),
        played = prog?.played == true,
        epLabel = "E${row.episode}",
        isMobile = isMobile,
        onClick = { playRow(row) },
    )
}
