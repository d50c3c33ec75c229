package com.solrivia.app.ui.common

/** The two ways [PinDialog] is used. */
enum class PinDialogMode {
    // An existing PIN is typed in to be checked.
    VERIFY,

    // A new PIN is typed in to be set.
    CREATE,
}
