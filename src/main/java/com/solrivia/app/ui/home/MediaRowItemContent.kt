package com.solrivia.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp

import com.solrivia.app.data.catalog.ContentItem
import com.solrivia.app.data.catalog.SourceKind
import com.solrivia.app.data.catalog.homeRemovalFor
import com.solrivia.app.ui.common.MediaCard
import com.solrivia.app.ui.common.onKey
import com.solrivia.app.ui.common.rememberOkLongPress

/**
 * One poster tile of a media row: a [MediaCard] that calls [onTile] when clicked.
 * When the item can be removed from Home, holding OK calls [onMenu] with `true`,
 * and releasing the Menu key calls it with `false`.
 */
internal class MediaRowItemContent(
    private val rowItems: List<ContentItem>,
    private val subtitleOverride: ((ContentItem) -> String?)?,
    private val menuOpen: Boolean,
    private val heldOkPending: Boolean,
    private val onMenu: ((ContentItem, Boolean) -> Unit)?,
    private val onTile: (ContentItem, Boolean) -> Unit,
    private val isContinue: Boolean,
) {
    @Composable
    fun LazyItemScope.Tile(index: Int) {
        val item = rowItems[index]
        // Poster-style sources render 120dp wide at 2:3; everything else 200dp at 16:9.
        val portrait = item.source == SourceKind.XTREAM_VOD ||
            item.source == SourceKind.EMBY_MOVIE ||
            item.source == SourceKind.EMBY_SERIES ||
            item.source == SourceKind.XTREAM_SERIES
        // Only the card shows the overridden subtitle; onTile and onMenu still get the original
        // item. A null override keeps the item as is.
        val t = subtitleOverride?.invoke(item)?.let { item.copy(subtitle = it) } ?: item
        val held = rememberOkLongPress()
        // Disarm the long-press once the menu is closed and no held OK is pending.
        LaunchedEffect(menuOpen, heldOkPending) { if (!menuOpen && !heldOkPending) held.armed = false }
        // Key handling is attached only when a menu callback exists and the item has a Home
        // removal for this row kind.
        val longPress = if (onMenu != null && homeRemovalFor(item, isContinue) != null) onMenu else null
        var modifier: Modifier = Modifier
        if (longPress != null) {
            modifier = modifier.onPreviewKeyEvent { ev ->
                if (held.onKey(ev) { longPress(item, true); true }) return@onPreviewKeyEvent true
                // Menu is consumed on down and up, but only the release reports false, so one
                // press acts once.
                if (ev.key == Key.Menu) {
                    if (ev.type == KeyEventType.KeyUp) longPress(item, false)
                    return@onPreviewKeyEvent true
                }
                false
            }
        }
        MediaCard(
            item = t,
            width = if (portrait) 120.dp else 200.dp,
            aspect = if (portrait) 2f / 3f else 16f / 9f,
            modifier = modifier,
            onClick = { onTile(item, isContinue) },
        )
    }
}
