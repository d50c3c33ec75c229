package com.solrivia.app.ui.library

/**
 * One sidebar entry of the library screen: an Xtream category, an Emby genre, or a reserved
 * entry such as Collections. [id] is what the grid query selects by; [name] is what is shown.
 */
data class RailEntry(
    val id: String,
    val name: String,
)
