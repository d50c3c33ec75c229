/*
 * Shows a titled, scrolling list of options as an object that can be passed wherever a
 * `@Composable () -> Unit` is expected. Each entry in `shown` becomes a full-width outlined
 * button, and `leading` and `label` fill in each row. Choosing a row calls `onPick` only when it
 * differs from `selected`, then always calls `onDismiss`, which the back action also calls. The
 * row at `selectedIndex` is attached to `firstFocus`, so a caller that requests that focus lands
 * on it.
 */
package com.solrivia.app.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

import com.solrivia.app.ui.common.TvOutlinedButton

internal class OptionPickerDialogContent(
    private val onDismiss: () -> Unit,
    private val title: String,
    private val shown: List<Any?>,
    private val selected: Any?,
    private val onPick: (Any?) -> Unit,
    private val selectedIndex: Int,
    private val firstFocus: FocusRequester,
    private val leading: @Composable (Any?) -> Unit,
    private val label: (Any?) -> String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        BackHandler { onDismiss() }
        Column(
            Modifier
                .width(340.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surface)
                .padding(20.dp)
        ) {
            Text(title, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(12.dp))
            // The weight lets the options take the height left under the title, so a long list
            // scrolls while the title stays in place.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                shown.forEachIndexed { i, item ->
                    if (i > 0) Spacer(Modifier.height(6.dp))
                    TvOutlinedButton(
                        onClick = {
                            // Pick only on a real change — confirming the
                            // already-selected option just closes.
                            if (item != selected) onPick(item)
                            onDismiss()
                        },
                        modifier = Modifier
                            .then(
                                if (i == selectedIndex) {
                                    // Only one row gets the requester. For example, with five
                                    // options and `selectedIndex` 2, the third button is attached.
                                    // If the index is outside the list, no row is attached.
                                    Modifier.focusRequester(firstFocus)
                                } else {
                                    Modifier
                                },
                            )
                            .fillMaxWidth(),
                    ) {
                        leading(item)
                        // Rows are compared to `selected` by equality, so the current choice is
                        // drawn in `labelLarge` and the others in `bodyMedium`.
                        Text(
                            label(item),
                            style = if (item == selected) {
                                MaterialTheme.typography.labelLarge
                            } else {
                                MaterialTheme.typography.bodyMedium
                            },
                        )
                    }
                }
            }
        }
    }
}
