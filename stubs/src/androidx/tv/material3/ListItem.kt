// Stand-in for androidx.tv:tv-material's ListItem, which no registry serves here. It takes the
// parameters this app passes and hands on to Compose material3's ListItem, made clickable and
// focusable as the TV one is.
package androidx.tv.material3

import androidx.compose.foundation.clickable
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun ListItem(
    selected: Boolean,
    onClick: () -> Unit,
    headlineContent: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    trailingContent: (@Composable () -> Unit)? = null,
) = androidx.compose.material3.ListItem(
    headlineContent = headlineContent,
    modifier = modifier.clickable(onClick = onClick),
    trailingContent = trailingContent,
    colors = if (selected) {
        ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.secondaryContainer)
    } else {
        ListItemDefaults.colors()
    },
)
