package com.solrivia.app.ui.setup

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.solrivia.app.MainActivity
import com.solrivia.app.getAppGraph
import com.solrivia.app.testing.StandIns
import com.solrivia.app.testing.waitMoving
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Setup through the app: with no account MainActivity opens Setup, and each sign-in ends
 * on Home. Each sign-in is its own class, so each starts in a fresh JVM with nothing saved.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
abstract class SetupFlow {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    protected val graph get() = getAppGraph(compose.activity)

    protected fun shown(matcher: SemanticsMatcher) =
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    // The panel pacing delays on the main looper, whose clock only moves when advanced.
    protected fun await(matcher: SemanticsMatcher) = compose.waitMoving { shown(matcher) }

    protected fun click(label: String) {
        await(hasText(label) and hasClickAction())
        // The form scrolls on a TV screen: its buttons may lie below the fold.
        compose.onNode(hasText(label) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
    }

    /** The update offer (the stand-in offers a newer build) is put off first. */
    protected fun start() {
        StandIns.ensure()
        click("Later")
    }

    protected fun type(label: String, value: String) =
        compose.onNode(hasText(label) and hasSetTextAction()).performTextInput(value)
}

class XtreamSignInTest : SetupFlow() {
    @Test
    fun xtreamSignInSavesTheAccountUnderItsNameAndShowsHome() {
        start()
        click("Xtream Codes")
        type("Server (host:port)", StandIns.XTREAM_PANEL)
        type("Username", "demo")
        type("Password", "demo-pass")
        type("Name (optional, e.g. Live TV)", "Harbour Main")
        click("Sign in")
        await(hasText("Recently added movies (TV)"))
        val saved = runBlocking { graph.accounts.currentXtreamAccounts() }.single()
        assertEquals("demo", saved.username)
        assertEquals("Harbour Main", saved.displayName)
    }

}

class PortalPairingTest : SetupFlow() {
    @Test
    fun pairingWithAPortalCodeStoresItsServices() {
        start()
        click("Provider code")
        if (shown(hasText("Enter a portal address instead"))) click("Enter a portal address instead")
        type("Portal address", "portal.example")
        type("Pairing code", "482913")
        click("Pair device")
        await(hasText("Recently added movies (TV)"))
        val binding = runBlocking { graph.portal.currentNow() }!!
        assertEquals("demo_portal", binding.portalId)
        assertEquals("Harbour TV", binding.branding?.name)
        val line = runBlocking { graph.accounts.currentXtreamAccounts() }.single()
        assertEquals("Harbour TV", line.displayName)
        assertEquals(listOf(line.key), binding.ownedAccountKeys)
    }
}
