/*
 * Forwards each positive page-row count to the callback and drops zero, which means no row is
 * measured yet.
 */
package com.solrivia.app.ui.live

import kotlinx.coroutines.flow.FlowCollector

internal class GuideChromePageRowsCollector(
    private val onPageRows: (Int) -> Unit,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (value > 0) onPageRows(value)
    }
}
