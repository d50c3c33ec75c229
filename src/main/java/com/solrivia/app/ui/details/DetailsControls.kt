package com.solrivia.app.ui.details

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.solrivia.app.data.meta.TitleDetails
import com.solrivia.app.playback.VodEngineViewModel
import com.solrivia.app.playback.engine.VodEngineKey
import com.solrivia.app.ui.common.TvButton
import com.solrivia.app.ui.common.TvOutlinedButton
import com.solrivia.app.ui.common.TvTextButton

/** Text colours of the series screen, which draws over its darkened backdrop. */
object Palette {
    /** Plot and headings. */
    val TextResting = Color(0xFFE6E6E6)
    /** Meta lines, credits and runtimes. */
    val TextMuted = Color(0xFFA0A0A0)
    /** Status messages under the actions. */
    val TextSecondary = Color(0xFFC4C4C4)
}

/** The primary action: a filled button with a plain label. */
@Composable
fun FilledButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    TvButton(onClick = onClick, modifier = modifier, enabled = enabled) { Text(text) }
}

/** A secondary action; [accent] marks the selected tab or an active state in the accent colour. */
@Composable
fun OutlineButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    accent: Boolean = false,
) {
    TvOutlinedButton(onClick = onClick, modifier = modifier) {
        Text(text, color = if (accent) MaterialTheme.colorScheme.primary else Color.Unspecified)
    }
}

/** The year · runtime · genres · rating line under a title; nothing when all are blank. */
@Composable
fun DetailMeta(details: TitleDetails) {
    val line = metaLine(details)
    if (line.isNotBlank()) {
        Text(
            line,
            color = Palette.TextMuted,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

/** The credits line of a title (creators, directors, genre), or null when there are none. */
fun TitleDetails.creditLine(): String? =
    creditsParts(directors, genres, creators).joinToString("  ·  ").ifEmpty { null }

/** Opens the series' engine picker; the label names the engine the series plays with. */
@Composable
fun EnginePlayButton(vodVm: VodEngineViewModel, seriesKey: VodEngineKey, onClick: () -> Unit) {
    TvOutlinedButton(onClick = onClick) { PlayerLabelContent(vodVm, seriesKey) }
}

/** One of the Episodes / Cast tabs; the selected one is filled. */
@Composable
fun SeriesTabButton(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    if (selected) {
        TvButton(onClick = onClick, modifier = modifier) { Text(label) }
    } else {
        TvOutlinedButton(onClick = onClick, modifier = modifier) { Text(label) }
    }
}

/**
 * Lists [seasons] to jump to. Focus starts on [selected] (or the first season); Back or a tap
 * outside calls [onDismiss].
 */
@Composable
fun SeasonPickerDialog(
    seasons: List<Int>,
    selected: Int?,
    onPick: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    val focus = remember { FocusRequester() }
    val focusIndex = seasons.indexOf(selected).coerceAtLeast(0)
    Dialog(onDismissRequest = onDismiss) {
        BackHandler { onDismiss() }
        Column(
            Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surface)
                .padding(24.dp),
        ) {
            Text("Season", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(12.dp))
            LazyColumn {
                items(seasons.size) { i ->
                    val season = seasons[i]
                    TvTextButton(
                        onClick = { onPick(season) },
                        modifier = if (i == focusIndex) Modifier.focusRequester(focus) else Modifier,
                    ) {
                        Text((if (season == selected) "●  " else "○  ") + SeasonList.label(season))
                    }
                }
            }
        }
        LaunchedEffect(Unit) { focus.requestFocusRetrying() }
    }
}

/**
 * One episode: thumbnail with its progress bar beside the title, the duration · air date · media
 * line and a one-line plot. The whole card plays the episode.
 */
@Composable
fun EpisodeCard(
    title: String,
    plot: String,
    duration: String?,
    airDate: String?,
    mediaLine: String?,
    thumbUrl: String?,
    headers: Map<String, String>,
    progress: Float?,
    played: Boolean,
    epLabel: String,
    isMobile: Boolean,
    onClick: () -> Unit,
) {
    val context = LocalContext.current
    TvOutlinedButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .width(if (isMobile) 120.dp else 200.dp)
                    .height(if (isMobile) 68.dp else 112.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center,
            ) {
                // The episode code stays underneath and shows until (or unless) the thumbnail loads.
                Text(epLabel, color = MaterialTheme.colorScheme.onSurfaceVariant)
                thumbUrl?.let { url ->
                    val request = remember(url, headers) {
                        withHeaders(ImageRequest.Builder(context).data(url), imageHeadersFor(url, headers)).build()
                    }
                    AsyncImage(
                        model = request,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
                progress?.let { p ->
                    Box(Modifier.align(Alignment.BottomStart).fillMaxWidth().height(4.dp).background(Color.Black.copy(alpha = 0.5f))) {
                        Box(Modifier.fillMaxWidth(p).fillMaxHeight().background(MaterialTheme.colorScheme.primary))
                    }
                }
            }
            Column(Modifier.weight(1f)) {
                Text(
                    (if (played) "✓ " else "") + title,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = if (isMobile) 2 else 1,
                    overflow = TextOverflow.Ellipsis,
                )
                val line = listOfNotNull(duration, airDate, mediaLine).joinToString("  ·  ")
                if (line.isNotEmpty()) {
                    Text(line, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                if (plot.isNotEmpty()) {
                    Text(
                        plot,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = if (isMobile) 3 else 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
