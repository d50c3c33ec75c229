/*
 * Reports busy if refreshing is true or any refresh state remains, so only (false, empty set)
 * gives false.
 */
package com.solrivia.app

class RefreshBusyFunction : suspend (Boolean, Set<Any>) -> Boolean {
    override suspend fun invoke(refreshing: Boolean, refreshStates: Set<Any>): Boolean =
        refreshing || refreshStates.isNotEmpty()
}
