package com.solrivia.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.solrivia.app.testing.StandIns
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): starts the stand-ins, launches MainActivity in Robolectric on a TV
 * screen, waits for the first screen to settle, writes target/start/screen.png and prints the
 * texts on screen. `-Dstart.account=xtream` signs in to the stand-in panel first (Home with its
 * rows); without it the app starts as on first run. Not a test: surefire runs it only when named.
 * The v2 rule runs the app's coroutine effects on the main thread, as a device does.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        StandIns.ensure()
        val graph = getAppGraph(ApplicationProvider.getApplicationContext<App>())
        if (System.getProperty("start.account") == "xtream") {
            runBlocking { graph.accounts.upsertXtream(graph.xtream.verify(StandIns.XTREAM_PANEL, "demo", "demo-pass")) }
        }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // Home's rows, or Setup's, or whatever the app shows within the time.
            runCatching { compose.waitUntilAtLeastOneExists(hasText("Recently added", substring = true), 20_000) }
            Thread.sleep(2_000)
            compose.waitForIdle()
            val out = File("target/start/screen.png").apply { parentFile!!.mkdirs() }
            scenario.onActivity { activity ->
                // Robolectric's native graphics draw the window's views into the bitmap.
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Screenshot: ${out.absolutePath}")
            compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { node ->
                fun walk(n: androidx.compose.ui.semantics.SemanticsNode) {
                    n.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  text: $it") }
                    n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("  icon: $it") }
                    n.children.forEach(::walk)
                }
                walk(node)
            }
        }
    }
}
