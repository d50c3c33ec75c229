package com.solrivia.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Source name, prefixed with a check mark when the source is enabled.
internal class EpgSourceRowLabel(
    private val on: Boolean,
    private val name: String
) {
    @Composable
    operator fun invoke(
        scope: RowScope
    ) {
        // Produces the same text as EpgSourceItemLabel, so keep both prefixes in step.
        Text(if (on) "\u2713 " + name else name)
    }
}
