package com.solrivia.app.ui.setup

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import com.solrivia.app.MainActivity
import com.solrivia.app.getAppGraph
import com.solrivia.app.testing.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration

/** Jobs 11 and 17 through the app: with no account MainActivity opens Setup, and each sign-in ends on Home. */
@RunWith(RobolectricTestRunner::class)
class SetupScreenTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private val graph get() = getAppGraph(compose.activity)

    private fun shown(matcher: SemanticsMatcher) =
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    private fun await(matcher: SemanticsMatcher) = try {
        // The panel pacing delays on the main looper, whose clock only moves when advanced.
        compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); shown(matcher) }
    } catch (e: Throwable) {
        println("DIAG accounts=" + runBlocking { graph.accounts.currentXtreamAccounts() } + " portal=" + runBlocking { graph.portal.currentNow() })
        // A second root is a dialog (the setup error): its text says why the sign-in failed.
        println("DIAG tree=" + compose.onAllNodes(isRoot()).printToString())
        throw e
    }

    private fun click(label: String) {
        await(hasText(label) and hasClickAction())
        compose.onNode(hasText(label) and hasClickAction()).performClick()
    }

    private fun type(label: String, value: String) =
        compose.onNode(hasText(label) and hasSetTextAction()).performTextInput(value)

    @Test
    fun xtreamSignInSavesTheAccountAndShowsHome() {
        StandIns.ensure()
        click("Xtream Codes")
        type("Server (host:port)", StandIns.XTREAM_PANEL)
        type("Username", "demo")
        type("Password", "demo-pass")
        click("Sign in")
        await(hasText("Refresh all"))
        val saved = runBlocking { graph.accounts.currentXtreamAccounts() }.single()
        assertEquals("demo", saved.username)
    }

    @Test
    fun pairingWithAPortalCodeStoresItsServices() {
        StandIns.ensure()
        click("Provider code")
        type("Portal address", "portal.example")
        type("Pairing code", "482913")
        click("Pair device")
        await(hasText("Refresh all"))
        val binding = runBlocking { graph.portal.currentNow() }!!
        assertEquals("demo_portal", binding.portalId)
        assertEquals("Harbour TV", binding.branding?.name)
        val line = runBlocking { graph.accounts.currentXtreamAccounts() }.single()
        assertEquals("Harbour TV", line.displayName)
        assertEquals(listOf(line.key), binding.ownedAccountKeys)
    }
}
