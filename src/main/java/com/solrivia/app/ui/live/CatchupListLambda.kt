/*
 * Wraps buildCatchupItems as a LazyListScope content lambda, holding all of its arguments so the
 * call can be passed where a list builder function is expected.
 */
package com.solrivia.app.ui.live

import androidx.compose.foundation.lazy.LazyListScope
import androidx.navigation.NavController
import com.solrivia.app.data.xtream.XtLiveStream

internal class CatchupListLambda(
    private val channels: List<XtLiveStream>,
    private val isMobile: Boolean,
    private val vm: CatchupViewModel,
    private val hasSelectedChannel: Boolean,
    private val channel: XtLiveStream?,
    private val nav: NavController,
    private val accountKey: String,
) : (LazyListScope) -> Unit {
    override fun invoke(p1: LazyListScope) {
        buildCatchupItems(channels, isMobile, vm, hasSelectedChannel, channel, nav, accountKey, p1)
    }
}
