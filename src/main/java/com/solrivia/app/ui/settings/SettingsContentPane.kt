/*
 * Renders the settings pane as a composable function object: an optional header with the brand or
 * app name and the first known account name, then a scrolling column whose body is picked by the
 * current page key. The constructor holds Compose State objects rather than plain values, so their
 * reads happen inside invoke and recomposition follows changes to accounts, page and flags. Each
 * page key keeps its own remembered scroll position, so leaving a page and coming back restores
 * where the user was. Any key not matched falls through to the About page.
 */
package com.solrivia.app.ui.settings

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.solrivia.app.AppGraph
import com.solrivia.app.R
import com.solrivia.app.data.accounts.CloudTvAccount
import com.solrivia.app.data.accounts.ConnectSession
import com.solrivia.app.data.accounts.EmbyAccount
import com.solrivia.app.data.accounts.XtreamAccount
import com.solrivia.app.data.portal.PortalBranding
import com.solrivia.app.data.signin.SignInConfig

/**
 * Implementing the composable function type lets an instance be passed anywhere a composable
 * lambda is expected, and calling it runs invoke.
 */
internal class SettingsContentPane(
    private val brand: PortalBranding?,
    private val xtreamAccounts: State<List<XtreamAccount>>,
    private val emby: State<EmbyAccount?>,
    private val cloudTvAccounts: State<List<CloudTvAccount>>,
    private val page: MutableState<String>,
    internal val graph: AppGraph,
    private val model: SettingsViewModel,
    private val nav: NavController,
    private val refreshAll: () -> Unit,
    private val connectSession: State<ConnectSession?>,
    private val builtInSignIn: State<SignInConfig?>,
    private val compact: State<Boolean>,
    private val refreshBusy: State<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // ── Branding header ───────────────────────────────────────────────
        // Top-right: brand name (or the app name) with the account name on
        // the line below — shown only when either one is known.
        Column(Modifier.fillMaxSize()) {
            // The account name is chosen in a fixed order: the first Xtream account's username,
            // then the Emby username only if it is not blank, then the first cloud TV account's
            // display name. For example, with no Xtream accounts and a blank Emby username, the
            // cloud TV name is used.
            val accountName = xtreamAccounts.value.firstOrNull()?.username
                ?: emby.value?.username?.takeIf { it.isNotBlank() }
                ?: cloudTvAccounts.value.firstOrNull()?.displayName
            val brandName = brand?.name

            // The header and its trailing spacer appear only if an account name exists or the
            // brand name is non-blank. With neither, the page column starts at the top with no
            // gap.
            if (accountName != null || !brandName.isNullOrBlank()) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    Column(
                        Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(MaterialTheme.colorScheme.surface)
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                        horizontalAlignment = Alignment.End,
                    ) {
                        // A blank or missing brand name falls back to the app name string, so a
                        // header shown only because of an account still has a title line.
                        Text(
                            brandName?.takeIf { it.isNotBlank() } ?: stringResource(R.string.app_name),
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.labelLarge,
                        )
                        if (accountName != null) {
                            Text(
                                accountName,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
            }

            // Persistent, independently-scrollable column per page: each page
            // keeps its own scroll position.
            val scrollStates = remember { mutableMapOf<String, ScrollState>() }
            // The first visit to a page key stores a new scroll state at offset 0, and later
            // visits reuse it. Entries are never removed, so the map grows by one per distinct
            // key. The map is a plain mutable map, so adding an entry does not itself trigger
            // recomposition. The read of page.value is what drives switching.
            val cur = scrollStates.getOrPut(page.value) { ScrollState(0) }
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(cur)
                    .padding(top = 4.dp, end = 8.dp),
            ) {
        // Only the listed keys map to their pages, and every other key shows the About page with
        // the branding passed through.
        when (page.value) {
            "accounts" -> AccountsPage(
                graph,
                model,
                nav,
                xtreamAccounts.value,
                cloudTvAccounts.value,
                emby.value,
                connectSession.value,
                builtInSignIn.value,
            )
            "playback" -> PlaybackPage(
                graph,
                model,
                xtreamAccounts.value,
                cloudTvAccounts.value,
                emby.value,
            )
            "recordings" -> RecordingsSection(graph, nav)
            "parental" -> ParentalControlsPage(graph)
            "vpn" -> VpnPage(graph)
            "general" -> GeneralPage(graph, model, nav, compact.value, refreshAll, refreshBusy.value)
            "speedtest" -> SpeedTestPage(graph)
            "privacy" -> PrivacyPage(model, nav)
            "support" -> SupportPage(graph)
            else -> AboutPage(model, brand)
        }
            }
        }
    }
}
