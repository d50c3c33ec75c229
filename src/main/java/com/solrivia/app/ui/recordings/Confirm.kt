/*
 * Pairs a ConfirmKind with the target id and title it concerns.
 */
package com.solrivia.app.ui.recordings

internal data class Confirm(
    val kind: ConfirmKind,
    val targetId: String,
    val title: String,
)
