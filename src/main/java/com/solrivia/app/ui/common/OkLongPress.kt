package com.solrivia.app.ui.common

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Observable flag marking an OK long press as armed.
 */
class OkLongPress {
    /**
     * Compose state, so readers recompose whenever the flag flips.
     */
    var armed by mutableStateOf(false)
}
