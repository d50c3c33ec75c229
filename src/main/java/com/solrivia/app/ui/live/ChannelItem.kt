/*
 * Renders one channel of the picker's channel list as a row. Focus is checked against the channel
 * pane's cursor with no index shift, and a tap hands the channel itself to onPickChannel.
 */
package com.solrivia.app.ui.live

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.solrivia.app.data.xtream.XtLiveStream

internal class ChannelItem(
    private val vm: MultiviewViewModel,
    private val chFocus: Int,
    private val tappable: Boolean,
    private val onPickChannel: (XtLiveStream) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val ch = vm.pickerChannels[index]
        // A channel row is never marked current. Its subtitle is null when pickerNowPlaying has no
        // title for this stream id, for example before the titles arrive.
        PickerRow(
            text = ch.name,
            focused = vm.pickerPane == PickerPane.CHANNELS && chFocus == index,
            isCurrent = false,
            tappable = tappable,
            onClick = { onPickChannel(ch) },
            subtitle = vm.pickerNowPlaying[ch.streamId],
        )
    }
}
