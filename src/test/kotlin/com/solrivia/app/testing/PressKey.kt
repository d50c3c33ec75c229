package com.solrivia.app.testing

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey

/** Presses and releases [key] on the focused node, as a remote does, then lets the screen settle. */
@OptIn(ExperimentalTestApi::class)
fun ComposeTestRule.press(key: Key) {
    onNode(isFocused()).performKeyInput { pressKey(key) }
    waitForIdle()
}
