package com.solrivia.app.ui.mobile

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.solrivia.app.data.catalog.ContentItem
import com.solrivia.app.data.catalog.SourceKind
import com.solrivia.app.data.catalog.homeRemovalFor
import com.solrivia.app.ui.common.MediaCard

/**
 * One tile of a phone Home row. Movies and series show as 2:3 posters, everything else as 16:9
 * tiles. A non-null [subtitle] replaces the item's own; [onClick] gets [isContinue] as its
 * "play now" flag, so Continue Watching tiles resume at once. The long-press menu is offered only
 * when the item can be removed from its row.
 */
@Composable
internal fun MobileTile(
    item: ContentItem,
    subtitle: String?,
    isContinue: Boolean,
    onClick: (Boolean) -> Unit,
    onMenu: (() -> Unit)?,
) {
    val isPoster = item.source == SourceKind.XTREAM_VOD || item.source == SourceKind.EMBY_MOVIE ||
        item.source == SourceKind.EMBY_SERIES || item.source == SourceKind.XTREAM_SERIES
    MediaCard(
        item = subtitle?.let { item.copy(subtitle = it) } ?: item,
        width = (if (isPoster) 110 else 180).dp,
        aspect = if (isPoster) 2f / 3f else 16f / 9f,
        onMenu = onMenu?.takeIf { homeRemovalFor(item, isContinue) != null },
        onClick = { onClick(isContinue) },
    )
}
