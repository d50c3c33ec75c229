package com.solrivia.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Source name, prefixed with a check mark when the source is enabled.
internal class EpgSourceItemLabel(
    private val on: Boolean,
    private val name: String
) {
    @Composable
    operator fun invoke(
        scope: RowScope
    ) {
        // The space after the mark separates it from the name, so an empty name shows just the
        // mark and space.
        Text(if (on) "\u2713 " + name else name)
    }
}
