/*
 * Draws one channel row per list index for a lazy list.
 */
package com.solrivia.app.ui.live

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.solrivia.app.data.xtream.XtLiveStream

internal class ChannelIndexedItem(
    private val items: List<XtLiveStream>,
    private val vm: CatchupViewModel,
    private val isMobile: Boolean,
    private val channels: List<XtLiveStream>,
    private val days: List<CatchupDay>,
) {
    /**
     * The row is focused when index equals vm.channelFocus, and onClick is null unless on mobile.
     * The tap indexes channels while the row reads items, so both lists need the same order.
     */
    @Composable @Suppress("CognitiveComplexMethod") operator fun invoke(scope: LazyItemScope, index: Int) {
        // Mobile tap opens the channel at its list index.
        ChannelRow(
            stream = items[index], locked = vm.isLocked(items[index]), focused = index == vm.channelFocus,
            onClick = if (isMobile) ({ openChannel(channels, vm, days, index) }) else null,
        )
    }
}
