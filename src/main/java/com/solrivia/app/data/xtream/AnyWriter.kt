/*
 * Runs the writers in list order and returns true at the first that agrees, false otherwise.
 */
package com.solrivia.app.data.xtream

import java.util.concurrent.CopyOnWriteArrayList

private suspend fun anyWriter(
    writers: CopyOnWriteArrayList<suspend () -> Boolean>,
): Boolean {
    for (writer in writers) if (writer()) return true
    return false
}
