package com.solrivia.app.ui.common

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.solrivia.app.data.catalog.ContentItem
import java.util.Locale

/** How much a focused tile grows, on top of its ring. */
private const val TILE_FOCUS_SCALE = 1.06f

/**
 * A picture tile with a title and an optional detail line under it: channels, posters and
 * thumbnails in rows and grids.
 *
 * The picture keeps [aspect] (width : height). Its size comes from [width], else from [height];
 * with neither it fills the width it is given (a grid cell). [progress] (0..1) draws the watched
 * part along the picture's bottom edge. The focused tile grows and gets the focus ring. A touch
 * long press calls [onLongPress]; on a TV, callers wire the held OK through [modifier] instead.
 */
@Composable
fun TileCard(
    title: String,
    detail: String?,
    imageUrl: String?,
    progress: Float?,
    width: Dp? = null,
    height: Dp? = null,
    aspect: Float = 16f / 9f,
    onLongPress: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val shape = RoundedCornerShape(8.dp)
    val pictureWidth = width ?: height?.let { it * aspect }
    val sized = if (pictureWidth != null) Modifier.width(pictureWidth) else Modifier.fillMaxWidth()
    Column(
        modifier = modifier
            .then(sized)
            .combinedClickable(
                interactionSource = interaction,
                indication = LocalIndication.current,
                onLongClick = onLongPress,
                onClick = onClick,
            )
            .padding(4.dp),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(aspect)
                .scale(if (focused) TILE_FOCUS_SCALE else 1f)
                .clip(shape)
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .then(
                    if (focused) {
                        Modifier.border(TV_FOCUS_RING_WIDTH * 1.5f, tvFocusRingColor(MaterialTheme.colorScheme.surfaceVariant), shape)
                    } else {
                        Modifier
                    },
                ),
            contentAlignment = Alignment.Center,
        ) {
            // Without a picture the tile shows the title's initial, like the rail's logo tile.
            Text(
                title.trim().take(1).uppercase(Locale.ROOT),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.headlineMedium,
                textAlign = TextAlign.Center,
            )
            if (!imageUrl.isNullOrBlank()) {
                AsyncImage(
                    model = imageUrl,
                    contentDescription = title,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.matchParentSize(),
                )
            }
            if (progress != null && progress > 0f) {
                Box(
                    Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .height(4.dp)
                        .background(MaterialTheme.colorScheme.background.copy(alpha = 0.6f)),
                ) {
                    Box(
                        Modifier
                            .fillMaxWidth(progress.coerceIn(0f, 1f))
                            .fillMaxHeight()
                            .background(MaterialTheme.colorScheme.primary),
                    )
                }
            }
        }
        Text(
            title,
            modifier = Modifier.padding(top = 6.dp),
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = if (focused) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium,
        )
        if (!detail.isNullOrBlank()) {
            Text(
                detail,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * A catalog item's tile: [TileCard] with the item's title, subtitle and picture, and its watched
 * share from the item itself or the local Xtream resume index ([LocalXtreamProgress]). [onMenu] is
 * the touch long press (remove from Home and the like).
 */
@Composable
fun MediaCard(
    item: ContentItem,
    width: Dp? = null,
    height: Dp? = null,
    aspect: Float = 16f / 9f,
    onMenu: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    TileCard(
        title = item.title,
        detail = item.subtitle,
        imageUrl = item.imageUrl,
        progress = WatchProgress.tileProgress(item, LocalXtreamProgress.current),
        width = width,
        height = height,
        aspect = aspect,
        onLongPress = onMenu,
        modifier = modifier,
        onClick = onClick,
    )
}

/** A 2:3 poster [MediaCard] that fills its grid cell. */
@Composable
fun PosterCard(item: ContentItem, onClick: () -> Unit) {
    MediaCard(item, aspect = 2f / 3f, onClick = onClick)
}
