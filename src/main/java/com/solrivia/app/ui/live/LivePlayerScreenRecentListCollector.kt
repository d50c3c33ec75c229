/*
 * Opens the recent list through showRecentList with start = true. It does this when the collected
 * key flow brings a new list, and shares the visibility, rows, snapshot and focus state holders.
 */
package com.solrivia.app.ui.live

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class LivePlayerScreenRecentListCollector(
    private val recentListKey: MutableState<List<Pair<Int, String>>?>,
    private val vm: LivePlayerViewModel,
    private val programActionsVisible: MutableState<Boolean>,
    private val recentListRows: MutableState<List<Pair<String, () -> Unit>>>,
    private val programActionsSnapshot: MutableState<List<Pair<String, () -> Unit>>>,
    private val actionFocus: MutableIntState,
) : FlowCollector<List<Pair<Int, String>>?> {
    override suspend fun emit(value: List<Pair<Int, String>>?) {
        // A null key, or one equal to recentListKey's current value, is ignored, so a repeated key
        // does not reopen the list.
        if (value != null && value != recentListKey.value)
            showRecentList(vm, programActionsVisible, recentListKey, recentListRows, programActionsSnapshot, actionFocus, start = true)
    }
}
