/*
 * Renders one entry of a home row as a MediaCard. The card's shape comes from the item's source,
 * its subtitle can be overridden, and it offers a menu only when the item has a home removal.
 */
package com.solrivia.app.ui.mobile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.solrivia.app.data.catalog.ContentItem
import com.solrivia.app.data.catalog.SourceKind
import com.solrivia.app.data.catalog.homeRemovalFor
import com.solrivia.app.ui.common.MediaCard

@Composable
internal fun LazyItemScope.MobileRowItem(
    rowItems: List<ContentItem>,
    subtitleOverride: ((ContentItem) -> String?)?,
    onMenu: ((ContentItem) -> Unit)?,
    onTile: (ContentItem, Boolean) -> Unit,
    isContinue: Boolean,
    index: Int,
) {
    // index must lie within rowItems, or this throws IndexOutOfBoundsException.
    val item = rowItems[index]
    val isPoster = item.source == SourceKind.XTREAM_VOD || item.source == SourceKind.EMBY_MOVIE ||
        item.source == SourceKind.EMBY_SERIES || item.source == SourceKind.XTREAM_SERIES
    // A null override, or no override function at all, keeps the item unchanged. Only the
    // displayed copy carries the new subtitle.
    val display = subtitleOverride?.invoke(item)?.let { item.copy(subtitle = it) } ?: item
    // Movies and series are shown as 2:3 posters, everything else as 16:9 tiles.
    val width = (if (isPoster) 110 else 180).dp
    val aspect = if (isPoster) 2f / 3f else 16f / 9f
    // The menu action is passed only when onMenu is set and homeRemovalFor finds a removal;
    // otherwise the card gets null. Both callbacks receive the original item, not the copy.
    MediaCard(
        item = display,
        width = width,
        aspect = aspect,
        onMenu = onMenu?.takeIf { homeRemovalFor(item, isContinue) != null }?.let { m ->
            { m(item) }
        },
        onClick = { onTile(item, isContinue) },
    )
}
