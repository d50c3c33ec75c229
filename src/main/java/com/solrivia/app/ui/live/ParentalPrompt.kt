package com.solrivia.app.ui.live

import com.solrivia.app.ui.common.PinDialogMode

/**
 * A parental PIN dialog request: its mode, texts and callbacks.
 */
internal class ParentalPrompt(
    val mode: PinDialogMode,
    val title: String,
    val subtitle: String? = null,
    val onVerified: () -> Unit = {},
    val onCreated: (String) -> Unit = {},
    val onCancel: () -> Unit = {},
)
