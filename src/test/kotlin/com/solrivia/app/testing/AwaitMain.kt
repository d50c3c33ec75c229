package com.solrivia.app.testing

import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper's due work until [done] holds, failing after 30 seconds. With [step], the
 * looper's clock also moves on by that much each round, so `delay`s on the main dispatcher (a view
 * model's scope) end.
 */
fun awaitMain(what: String, step: Duration? = null, done: () -> Boolean) {
    val until = System.currentTimeMillis() + 30_000
    while (!done()) {
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < until)
        if (step != null) shadowOf(Looper.getMainLooper()).idleFor(step) else shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }
}

/**
 * Compose's waitUntil with the main looper's clock moving 100 ms a round, so a view model's `delay`s
 * (panel pacing, debounces) end while the screen is driven.
 */
fun ComposeTestRule.waitMoving(timeoutMillis: Long = 30_000, done: () -> Boolean) =
    waitUntil(timeoutMillis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); done() }

/** [waitMoving] until a node with [text] shows. */
fun ComposeTestRule.awaitText(text: String, timeoutMillis: Long = 30_000) =
    waitMoving(timeoutMillis) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
