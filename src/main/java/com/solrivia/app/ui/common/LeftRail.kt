/*
 * Draws a navigation shell for focus-driven screens: a vertical rail of entries beside a content
 * box. The rail width animates between 72dp and 220dp depending on whether focus is inside it.
 * HubScaffold works out one expanded flag and passes it to every RailEntry. Each entry tracks its
 * own focus to choose its background, tint and label weight. railLandingIndex picks the single
 * entry that receives the caller's FocusRequester; when it returns -1, no entry gets one.
 */
package com.solrivia.app.ui.common

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.solrivia.app.R
import java.util.Locale

/**
 * Returns the index of the first item flagged landing whose id differs from selectedId, or -1 if
 * none matches. For example, with a (landing, selected), b and c (landing), the result is 2. A
 * null selectedId matches no id, so the first landing item wins.
 */
fun railLandingIndex(items: List<RailItem>, selectedId: String?): Int =
    items.indexOfFirst { it.id != selectedId && it.landing }

/**
 * Shell with a left navigation rail beside the content. A collapsible rail expands to show labels
 * while focus is inside it and shows icons only otherwise.
 *
 * The entry matching [selectedId] is tinted even without focus. [focusRequester], when given, is
 * attached to the first non-selected entry flagged [RailItem.landing].
 */
@Composable
fun HubScaffold(
    items: List<RailItem>,
    selectedId: String?,
    collapsible: Boolean,
    title: String = stringResource(R.string.app_name),
    logoUrl: String = "",
    imageLoader: ImageLoader? = null,
    focusRequester: FocusRequester? = null,
    showRail: Boolean = true,
    content: @Composable () -> Unit,
) {
    // Without the rail the body fills the whole screen.
    if (!showRail) {
        // Without the rail the focusRequester and logo arguments are not used.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) { content() }
        // Returning here skips the rail's remembered focus state and width animation entirely.
        return
    }
    // Mirrors whether focus sits anywhere inside the rail column, and is updated by its
    // onFocusChanged.
    var focused by remember { mutableStateOf(false) }
    // A non-collapsible rail is always expanded; a collapsible one expands only while it holds
    // focus.
    val expanded = !collapsible || focused
    // Width animates to 220dp when expanded and 72dp otherwise, so labels appear and vanish with a
    // resize rather than a jump.
    val railWidth by animateDpAsState(if (expanded) 220.dp else 72.dp, label = "rail")

    Row(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .width(railWidth)
                .fillMaxHeight()
                .background(MaterialTheme.colorScheme.surface)
                // hasFocus is true while any entry inside the column holds focus.
                .onFocusChanged { focused = it.hasFocus }
                .padding(horizontal = 10.dp, vertical = 20.dp)
                // Scrollable so entries below the screen edge stay reachable.
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Logo: the provider's logo when set, else an initial tile in the brand colour.
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 6.dp, top = 0.dp, end = 0.dp, bottom = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both a non-blank URL and a loader are required; if either is missing, the
                // initial tile is drawn instead.
                if (logoUrl.isNotBlank() && imageLoader != null) {
                    // The image is decoded at 120 by 120 pixels and displayed in a 40dp box.
                    AsyncImage(
                        model = ImageRequest.Builder(LocalContext.current).data(logoUrl).size(120, 120).build(),
                        contentDescription = null,
                        imageLoader = imageLoader,
                        modifier = Modifier.size(40.dp),
                    )
                } else {
                    Box(
                        modifier = Modifier.size(40.dp).clip(RoundedCornerShape(10.dp))
                            .background(MaterialTheme.colorScheme.primary),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Shows the first character of the trimmed title, upper-cased with
                        // Locale.ROOT so the result does not vary with the device language. For
                        // example, "  solrivia" gives "S", and a blank title gives an empty tile.
                        Text(
                            title.trim().take(1).uppercase(Locale.ROOT),
                            color = MaterialTheme.colorScheme.onPrimary,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                }
                // The title text appears only in the wide state, matching the entries' labels.
                if (expanded) {
                    Spacer(Modifier.width(12.dp))
                    Text(
                        title,
                        color = MaterialTheme.colorScheme.onSurface,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }
            // Only the landing entry gets the focus requester.
            val landingIndex = railLandingIndex(items, selectedId)
            // Wrapping each entry in key(item.id) keeps its remembered focus state attached to the
            // same item when the list is reordered.
            items.forEachIndexed { index, item ->
                key(item.id) {
                    // Only the entry at landingIndex receives the caller's requester; every other
                    // entry, and all entries when the index is -1, gets null.
                    RailEntry(
                        item = item,
                        selected = item.id == selectedId,
                        expanded = expanded,
                        focusRequester = if (index == landingIndex) focusRequester else null,
                    )
                }
            }
        }
        // The content box takes whatever width the rail leaves in the row.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) { content() }
    }
}

/**
 * Draws one rail row as an icon with an optional count badge and, when expanded, a label. Its look
 * depends on its selected, focused and dimmed state.
 */
@Composable
private fun RailEntry(item: RailItem, selected: Boolean, expanded: Boolean, focusRequester: FocusRequester?) {
    // Focus is tracked on the whole row so the entire entry highlights, not just the icon.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(10.dp)
    // A selected row keeps its primary-tinted background even while focused; the surfaceVariant
    // background applies only to a focused row that is not selected.
    val rowBg = when {
        selected -> MaterialTheme.colorScheme.primary.copy(alpha = 0.22f)
        focused -> MaterialTheme.colorScheme.surfaceVariant
        else -> Color.Transparent
    }
    // Faded rows, which are neither selected nor focused, get muted icon and label colours.
    val faded = !selected && !focused
    val tint = if (faded) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.primary
    // Order matters here. clip comes before background so the fill has rounded corners. alpha
    // comes after background, so a dimmed row keeps its full-strength background while its icon
    // and label draw at 45 percent.
    Row(
        modifier = (if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .fillMaxWidth()
            .height(48.dp)
            .clip(shape)
            .background(rowBg)
            .tvFocusRing(shape)
            .onFocusChanged { focused = it.isFocused }
            // A dimmed item is shown but not clickable; the selected one needs no reselect.
            .clickable { if (!selected && !item.dimmed) item.onClick() }
            .padding(horizontal = 14.dp)
            .alpha(if (item.dimmed) 0.45f else 1.0f),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The Box sizes to its larger child. The badge is 16dp plus 14dp of start padding, so it
        // is 30dp wide. Its visible dot therefore spans 14 to 30dp and overlaps the 24dp icon's
        // right edge by 10dp.
        Box {
            Icon(
                painterResource(item.icon), contentDescription = item.label,
                modifier = Modifier.size(24.dp),
                tint = tint,
            )
            // Zero and negative counts show no badge.
            if (item.badge > 0) {
                Box(
                    modifier = Modifier.align(Alignment.TopEnd).padding(start = 14.dp).size(16.dp)
                        .clip(RoundedCornerShape(8.dp)).background(MaterialTheme.colorScheme.primary),
                    contentAlignment = Alignment.Center,
                ) {
                    // Counts above nine are capped, so 12 shows as "9".
                    Text(
                        text = item.badge.coerceAtMost(9).toString(),
                        color = MaterialTheme.colorScheme.onPrimary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
        // When the rail is narrow, only the icon is shown; the icon's contentDescription still
        // carries the label.
        if (expanded) {
            Spacer(Modifier.width(14.dp))
            Text(
                item.label,
                color = if (faded) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleSmall,
            )
        }
    }
}
