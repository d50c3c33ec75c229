package com.solrivia.app.ui.live

/** Which picker pane is focused (Category → Channel). */
enum class PickerPane { CATEGORIES, CHANNELS }
