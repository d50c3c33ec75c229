/*
 * Signals that a server timezone can't be mapped on this device.
 */
package com.solrivia.app.data.xtream

internal class XtreamCatchupTimezoneException : IllegalStateException(
    "This provider's catch-up timezone isn't supported on this device. Live TV is still available.",
)
