package com.solrivia.app.testing

import android.os.Looper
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
