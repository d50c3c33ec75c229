/*
 * Holds all eleven values of one settings call so that each later invocation repeats that call
 * with a new Composer and flags. The fields keep the same references, so the options list,
 * callbacks and content lambda are reused on every call.
 */
package com.solrivia.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusState

// Recomposition callback: re-invokes the settings composable with its captured arguments.
class SettingsScreenLambda17(
    private val title: String,
    private val options: List<String>,
    private val selected: Any?,
    private val onSelected: Function1<String, Unit>,
    private val subtitle: String?,
    private val enabled: Boolean,
    private val value: Any?,
    private val content: Function3<ColumnScope, Composer, Int, Unit>,
    private val onFocusChanged: Function1<FocusState, Unit>?,
    private val changed: Int,
    private val defaults: Int
) : Function2<Composer, Int, Any?> {
    override fun invoke(
        composer: Composer,
        flags: Int
    ): Any? {
        // Argument order must match settingsScreenLambda's parameters: the captured values first,
        // then the new composer and flags. Its result is returned unchanged.
        return settingsScreenLambda(
            title,
            options,
            selected,
            onSelected,
            subtitle,
            enabled,
            value,
            content,
            onFocusChanged,
            changed,
            defaults,
            composer,
            flags
        )
    }
}
