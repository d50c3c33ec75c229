/*
 * Renders the details screen's visual pieces with Compose and Coil: a layered backdrop, a credits
 * line and a wrapping cast flow. DetailsBackdrop and CastCard build every Coil request through
 * withHeaders, so the same header map reaches each image load. CastRow measures every member and a
 * worst-case "+N more" item before composing what it places. It then composes only the members
 * that fit, plus a remainder item, and lays them out row by row. creditsParts produces the text
 * segments that CreditsLine joins into one line.
 */
package com.solrivia.app.ui.details

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.size.Precision
import coil.size.Scale

/**
 * Target decode box for the backdrop; with Scale.FIT the decoded image fits inside 1280 by 720
 * before ContentScale.Crop scales it to fill the screen.
 */
private const val BACKDROP_DECODE_W = 1280
private const val BACKDROP_DECODE_H = 720
/**
 * Tiny decode size for the poster wash; under a 24 dp blur its detail is lost anyway, so decoding
 * more pixels would only cost memory.
 */
private const val POSTER_WASH_W = 40
private const val POSTER_WASH_H = 60

/**
 * Fullscreen backdrop for the details screen: a small blurred poster wash, the current backdrop
 * on top of it, and two gradients of the theme background over both.
 * On a load failure the next entry of [backdrops] is tried.
 */
@Composable
fun DetailsBackdrop(
    backdrops: List<String>,
    poster: String?,
    headers: Map<String, String> = emptyMap(),
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Read once so the box fill and both scrims share the same theme background.
    val baseColor = MaterialTheme.colorScheme.background
    // Index of the backdrop being tried; keyed on backdrops so a new list starts again from its
    // first entry, and each load failure moves it forward by one.
    var index by remember(backdrops) { mutableIntStateOf(0) }
    // The background colour fills the box so the screen still has a base when neither the poster
    // nor any backdrop loads.
    Box(modifier = modifier.fillMaxSize().background(baseColor), contentAlignment = Alignment.TopStart) {
        // Null or blank posters skip the wash entirely.
        poster
            ?.takeIf(String::isNotBlank)
            ?.let { posterUrl ->
                val bounds =
                    remember(posterUrl, headers) {
                        // Remembered on URL and headers so recomposition keeps the same request
                        // object and AsyncImage does not restart the load.
                        withHeaders(
                            ImageRequest.Builder(context).data(posterUrl),
                            imageHeadersFor(posterUrl, headers),
                        ).size(POSTER_WASH_W, POSTER_WASH_H).precision(Precision.INEXACT).build()
                    }
                // Drawn first, faded and blurred, so it sits underneath the cropped backdrop and
                // shows only where no backdrop is drawn yet.
                AsyncImage(
                    model = bounds,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    alpha = 0.6f,
                    modifier = Modifier.fillMaxSize().blur(24.dp),
                )
            }
        // getOrNull returns null once failures push index past the last entry, e.g. three
        // backdrops that all fail end at index 3, and then no backdrop is drawn.
        val current = backdrops.getOrNull(index)
        if (current != null) {
            val request =
                remember(current, headers) {
                    // INEXACT precision lets Coil return an image not exactly this size, and
                    // allowRgb565 permits two bytes per pixel instead of four for images without
                    // alpha.
                    withHeaders(
                        ImageRequest.Builder(context).data(current),
                        imageHeadersFor(current, headers),
                    ).size(BACKDROP_DECODE_W, BACKDROP_DECODE_H).scale(Scale.FIT).precision(Precision.INEXACT).allowRgb565(true).build()
                }
            // onError bumps index, which recomposes with the next URL; entries are tried in order
            // and never revisited.
            AsyncImage(
                model = request,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
                onError = { index++ },
            )
        }
        // Horizontal scrim: heaviest at the left edge (92%), easing to 80% in the middle and 72%
        // on the right.
        Box(modifier = Modifier.fillMaxSize().background(Brush.horizontalGradient(0f to baseColor.copy(alpha = 0.92f), 0.5f to baseColor.copy(alpha = 0.80f), 1f to baseColor.copy(alpha = 0.72f))))
        // Vertical scrim: fully transparent over the top 55% of the height, then rising to 90% at
        // the bottom to blend into the base colour.
        Box(modifier = Modifier.fillMaxSize().background(Brush.verticalGradient(0.55f to baseColor.copy(alpha = 0f), 1f to baseColor.copy(alpha = 0.90f))))
    }
}

/** One line of credits: creators, directors, then genre. Nothing is shown when all are empty. */
@Composable
fun CreditsLine(
    directors: List<String>,
    genres: List<String>,
    modifier: Modifier = Modifier,
    creators: List<String> = emptyList(),
) {
    // When every list is empty creditsParts returns nothing, the joined string is empty and no
    // Text is emitted.
    val line = creditsParts(directors, genres, creators).joinToString("  ·  ")
    if (line.isNotEmpty()) {
        Text(
            text = line,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = modifier,
        )
    }
}

/**
 * Cast laid out as a wrapping flow below an optional header, limited to [maxRows] rows and to the
 * height the parent grants. Members that don't fit collapse into a "+N more" item; when
 * [expandable], tapping it lifts the row limit.
 * Photo cards are used when the cast has photos, name chips otherwise.
 */
@Composable
fun CastRow(
    cast: List<CastMember>,
    expandable: Boolean,
    compact: Boolean = false,
    headers: Map<String, String> = emptyMap(),
    modifier: Modifier = Modifier,
    maxRows: Int = 2,
    showHeader: Boolean = true,
) {
    // An empty cast emits nothing, not even the header.
    if (cast.isEmpty()) return
    val hasPhotos = castHasPhotos(cast)
    val itemGap = if (hasPhotos) 12.dp else 8.dp
    val rowGap = if (expandable) 6.dp else 8.dp
    // Expansion resets to collapsed whenever a different cast list arrives.
    var expanded by remember(cast) { mutableStateOf(false) }
    // Expanding lifts only the row count; the parent's max height still goes into the row
    // calculation.
    val rowLimit = if (expanded) Int.MAX_VALUE else maxRows
    // Without expandable the "+N more" item gets no click handler.
    val onMore: (() -> Unit)? = if (expandable) { { expanded = true } } else null

    SubcomposeLayout(modifier = modifier.fillMaxWidth()) { constraints ->
        val maxWidth = constraints.maxWidth
        // Only the width is bounded: minimums are zero and height is unbounded, so every item
        // reports its natural size.
        val innerConstraints = Constraints(maxWidth = maxWidth)
        val itemGapPx = itemGap.roundToPx()
        val rowGapPx = rowGap.roundToPx()

        // With showHeader false the slot composes nothing, firstOrNull yields null and the header
        // counts as zero height.
        val header =
            subcompose("header") {
                if (showHeader) {
                    Text(
                        text = "Cast",
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.titleSmall,
                        modifier = Modifier.padding(bottom = 8.dp),
                    )
                }
            }.firstOrNull()?.measure(innerConstraints)
        val headerHeight = header?.height ?: 0

        // Every member measured on its own, to find out how many fit.
        val probes =
            subcompose("probe") {
                // Probe placeables are measured but never placed, so they are not drawn; they only
                // supply widths and heights.
                cast.forEach { member ->
                    if (hasPhotos) {
                        CastCard(member = member, compact = compact, headers = headers)
                    } else {
                        CastChip(member.name)
                    }
                }
            }.map { it.measure(innerConstraints) }

        // The widest "+N more" item, reserved in the last row.
        val moreProbePlaceable =
            subcompose("moreProbe") {
                // Composed with the full cast size, whose label has at least as many digits as any
                // real remainder, so its width serves as the reserve for the real item.
                CastMore(count = cast.size, asTile = hasPhotos, compact = compact)
            }.first().measure(innerConstraints)

        // One uniform item height for the row calculation: the tallest of all probes and the more
        // item.
        val itemHeight = maxOf(probes.maxOf { it.height }, moreProbePlaceable.height)
        // Row count from the max height, the header's share, item height, row gap and the row
        // limit.
        val rows = castRowsForHeight(constraints.maxHeight, headerHeight, itemHeight, rowGapPx, rowLimit)
        // No room for a single row: the layout takes zero size and places nothing, header
        // included.
        if (rows == 0) {
            return@SubcomposeLayout layout(0, 0) {}
        }

        // How many members fit in those rows, given their widths, the gap and room for the more
        // item's width.
        val visibleCount = castItemsThatFit(probes.map { it.width }, maxWidth, itemGapPx, rows, moreProbePlaceable.width)
        // Example: 12 members with 7 visible leave 5, so a "+5 more" item follows the seventh.
        val remaining = cast.size - visibleCount
        // Only the visible members are composed here, followed by the remainder item when
        // remaining is positive; these placeables are the ones laid out.
        val itemPlaceables =
            subcompose("items") {
                cast.take(visibleCount).forEach { member ->
                    if (hasPhotos) {
                        CastCard(member = member, compact = compact, headers = headers)
                    } else {
                        CastChip(member.name)
                    }
                }
                if (remaining > 0) {
                    CastMore(count = remaining, asTile = hasPhotos, compact = compact, onClick = onMore)
                }
            }.map { it.measure(innerConstraints) }

        // Row breaks are recomputed from the placeables actually shown; each entry is how many
        // consecutive items go in that row.
        val rowSizes = flowRowSizes(itemPlaceables.map { it.width }, maxWidth, itemGapPx)
        val rowHeights = ArrayList<Int>()
        var start = 0
        for (rowSize in rowSizes) {
            val end = rowSize + start
            // Each row's height is its tallest item; e.g. sizes [4, 3] take items 0 to 3, then 4
            // to 6.
            rowHeights.add(itemPlaceables.subList(start, end).maxOf { it.height })
            start = end
        }

        // Gaps sit only between rows: a 40 px header, rows of 100 and 96 px and a 6 px gap give 40
        // + 196 + 6 = 242, then clamped to the parent's min and max height.
        val height =
            (headerHeight + rowHeights.sum() + (rowHeights.size - 1) * rowGapPx)
                .coerceIn(constraints.minHeight, constraints.maxHeight)
        // Takes the full available width however wide the rows are.
        layout(maxWidth, height) {
            header?.placeRelative(0, 0)
            var itemIndex = 0
            var y = headerHeight
            // Rows go top to bottom and items left to right from x = 0; placeRelative mirrors
            // positions in right-to-left layouts.
            rowSizes.forEachIndexed { row, rowSize ->
                var x = 0
                repeat(rowSize) {
                    val placeable = itemPlaceables[itemIndex]
                    placeable.placeRelative(x, y)
                    x += placeable.width + itemGapPx
                    itemIndex++
                }
                // The gap added after the last row goes unused, as height already counted one gap
                // fewer.
                y += rowHeights[row] + rowGapPx
            }
        }
    }
}

/**
 * The remainder item, sized like CastCard (68 or 80 dp wide, 44 or 56 dp disc) when asTile so it
 * lines up with photo cards, or a chip otherwise.
 */
@Composable
internal fun CastMore(
    count: Int,
    asTile: Boolean,
    compact: Boolean,
    onClick: (() -> Unit)? = null,
) {
    // Clipping before clickable keeps the press ripple inside the rounded shape; with no onClick
    // the item is inert.
    val clickModifier =
        if (onClick != null) {
            Modifier.clip(RoundedCornerShape(16.dp)).clickable(onClick = onClick)
        } else {
            Modifier
        }
    if (asTile) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
            modifier = clickModifier.width(if (compact) 68.dp else 80.dp),
        ) {
            Box(
                modifier =
                    Modifier
                        .size(if (compact) 44.dp else 56.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center,
            ) {
                Text("+$count", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
            }
            Text(
                text = "more",
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    } else {
        // The chip label carries the whole text, e.g. count 5 gives "+5 more".
        Box(modifier = clickModifier) { CastChip("+$count more") }
    }
}

/**
 * Photo card over an initials disc; unlike the backdrop requests, its request sets no explicit
 * size.
 */
@Composable
internal fun CastCard(
    member: CastMember,
    compact: Boolean,
    headers: Map<String, String>,
    showPhoto: Boolean = true,
) {
    val context = LocalContext.current
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
        modifier = Modifier.width(if (compact) 68.dp else 80.dp),
    ) {
        Box(
            modifier =
                Modifier
                    .size(if (compact) 44.dp else 56.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            // Initials stay underneath and show until (or unless) the photo loads.
            Text(initials(member.name), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
            // No image URL, or showPhoto false, leaves the initials visible on the disc.
            member.imageUrl?.let { url ->
                if (!showPhoto) return@let
                // Remembered per URL and headers so recomposing the card reuses the request.
                val request =
                    remember(url, headers) {
                        withHeaders(
                            ImageRequest.Builder(context).data(url),
                            imageHeadersFor(url, headers),
                        ).build()
                    }
                // Drawn after the initials in the same Box, so a loaded photo covers them.
                AsyncImage(
                    model = request,
                    contentDescription = member.name,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
        Text(
            text = member.name,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.labelMedium,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 4.dp),
        )
        // The role line appears only for a non-null role; an empty role still takes a line.
        member.role?.let { role ->
            Text(
                text = role,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Rounded, tinted pill used for names without photos and for the chip form of the more item.
 */
@Composable
internal fun CastChip(label: String) = Text(
    text = label,
    color = MaterialTheme.colorScheme.onSurface,
    style = MaterialTheme.typography.labelMedium,
    maxLines = 1,
    overflow = TextOverflow.Ellipsis,
    modifier = Modifier.clip(RoundedCornerShape(16.dp)).background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.85f)).padding(horizontal = 12.dp, vertical = 6.dp),
)

/**
 * Adds every entry to the builder and returns that same builder for chaining; an empty map leaves
 * it unchanged.
 */
internal fun withHeaders(
    builder: ImageRequest.Builder,
    headers: Map<String, String>,
): ImageRequest.Builder {
    headers.forEach { (key, value) -> builder.addHeader(key, value) }
    return builder
}

/** Up to two upper-case initials for a cast member's placeholder disc. */
private fun initials(name: String): String = name.split(' ').filter(String::isNotBlank).take(2).joinToString("") { it.first().uppercase() }

/** Creator, director and genre segments for the credits line; empty lists drop out. */
fun creditsParts(
    directors: List<String>,
    genres: List<String>,
    creators: List<String> = emptyList(),
): List<String> = buildList {
    // Creators come first with the "Created by:" prefix, e.g. ["A", "B"] gives "Created by: A, B".
    creators.takeIf { it.isNotEmpty() }?.joinToString(", ")?.let { add("Created by: $it") }
    // The label turns plural for two or more directors: ["X"] gives "Director: X", ["X", "Y"]
    // gives "Directors: X, Y".
    directors.takeIf { it.isNotEmpty() }?.let {
        add((if (it.size > 1) "Directors: " else "Director: ") + it.joinToString(", "))
    }
    // Genres come last; an empty list adds no segment.
    genres.takeIf { it.isNotEmpty() }?.joinToString(", ")?.let { add("Genre: $it") }
}
