/*
 * Lists the three confirmable actions a Confirm can carry: stop, delete, cancel.
 */
package com.solrivia.app.ui.recordings

internal enum class ConfirmKind { STOP, DELETE, CANCEL }
