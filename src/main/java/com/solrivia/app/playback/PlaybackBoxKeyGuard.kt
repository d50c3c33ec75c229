package com.solrivia.app.playback

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import com.solrivia.app.ui.common.OkLongPress
import com.solrivia.app.ui.common.onKey

/** A long OK press from the main box opens the track picker when no other overlay is showing. */
internal class PlaybackBoxKeyGuard(
    private val okLongPress: OkLongPress,
    private val trackPickerVisible: MutableState<Boolean>,
    private val upNextVisible: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean =
        okLongPress.onKey(event) {
            // The picker opens only when no picker, up-next overlay or error is showing. Otherwise
            // the handler returns false so the long press goes unconsumed.
            if (!trackPickerVisible.value && !upNextVisible.value && errorMessage.value == null) {
                trackPickerVisible.value = true
                true
            } else {
                false
            }
        }
}
