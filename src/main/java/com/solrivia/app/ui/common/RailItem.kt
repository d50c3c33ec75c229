package com.solrivia.app.ui.common

/**
 * One row in a rail.
 *
 *  - [id] is the caller's key for the row;
 *  - [label] is the text the row shows;
 *  - [icon] is a drawable resource id;
 *  - [badge] is an optional small counter, 0 when none;
 *  - [landing] marks rows that open a section rather than a direct action;
 *  - [onClick] fires when the row is committed.
 */
data class RailItem(
    val id: String,
    val label: String,
    val icon: Int,
    val badge: Int = 0,
    val landing: Boolean = true,
    // Shows the row dimmed.
    val dimmed: Boolean = false,
    val onClick: () -> Unit,
)
