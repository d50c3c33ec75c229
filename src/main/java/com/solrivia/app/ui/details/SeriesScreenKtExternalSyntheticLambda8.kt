/*
 * Captures what a series list needs: both view models, tab, shown season group, items, play
 * target, an action, five focus requesters, engine key, app graph, four states, two flags and a
 * callback. Invoking it with a LazyListScope hands all of them, plus that scope, to lambda8.
 */
package com.solrivia.app.ui.details

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import com.solrivia.app.AppGraph
import com.solrivia.app.playback.VodEngineViewModel
import com.solrivia.app.playback.engine.VodEngineKey

class SeriesScreenKtExternalSyntheticLambda8(
    val seriesViewModel: SeriesViewModel,
    val vodEngineViewModel: VodEngineViewModel,
    val tab: SeriesTab,
    val seasonGroup: SeasonGroup,
    val items: List<*>,
    val target: PlayTarget,
    val action: () -> Unit,
    val firstFocusRequester: FocusRequester,
    val secondFocusRequester: FocusRequester,
    val engineKey: VodEngineKey,
    val graph: AppGraph,
    val firstMutableState: MutableState<*>,
    val firstState: State<*>,
    val secondState: State<*>,
    val secondMutableState: MutableState<*>,
    val thirdFocusRequester: FocusRequester,
    val fourthFocusRequester: FocusRequester,
    val firstFlag: Boolean,
    val fifthFocusRequester: FocusRequester,
    val secondFlag: Boolean,
    val callback: Function1<*, *>
) : (LazyListScope) -> Unit {
    /**
     * The scope is passed last, and the captured values keep constructor order. That order must
     * match lambda8's parameters, because swapping same-typed values such as the focus requesters,
     * states or flags would still compile.
     */
    override fun invoke(listScope: LazyListScope) {
        lambda8(
            seriesViewModel, vodEngineViewModel, tab, seasonGroup, items, target, action,
            firstFocusRequester, secondFocusRequester, engineKey, graph, firstMutableState, firstState,
            secondState, secondMutableState, thirdFocusRequester, fourthFocusRequester, firstFlag,
            fifthFocusRequester, secondFlag, callback, listScope
        )
    }
}
