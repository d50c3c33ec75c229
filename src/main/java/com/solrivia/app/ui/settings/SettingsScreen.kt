/*
 * Draws Settings as two columns: a scrollable rail of page buttons and, beside it, the pane for
 * the page whose key is held in a saveable state. The graph's account, branding, sign-in,
 * rail-compact and refresh flows are collected into Compose State. All but the branding go to
 * SettingsContentPane as State holders rather than as values. The pane is remembered only on
 * brand, model and nav, so picking another page or a change in those holders does not build a new
 * one. The view model's certificate prompt and CloudTV profile picker are emitted after the Row,
 * so they appear over whichever page is open.
 */
package com.solrivia.app.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.solrivia.app.AppGraph
import com.solrivia.app.ui.common.CloudTvProfilePickerDialog
import com.solrivia.app.ui.common.TvButton
import com.solrivia.app.ui.common.TvOutlinedButton
import com.solrivia.app.ui.setup.EmbyCertDialog
import kotlinx.coroutines.launch

/** The Settings pages in rail order: route key and label. */
internal val SETTINGS_PAGES = listOf(
    "accounts" to "Accounts",
    "playback" to "Playback",
    "recordings" to "Recordings",
    "parental" to "Parental controls",
    "vpn" to "VPN",
    "general" to "General",
    "speedtest" to "Speed test",
    "privacy" to "Privacy",
    "support" to "Support",
    "about" to "About",
)

/**
 * Settings: the page list on the left, the chosen page on the right (SettingsContentPane). The
 * certificate prompt and the CloudTV profile picker the view model opens are shown here, above
 * every page. On a phone ([tv] false) the route adds no SafeTop wrapper, so the screen clears
 * the system bars itself.
 */
@Composable
fun SettingsScreen(graph: AppGraph, nav: NavController, tv: Boolean = true) {
    // viewModel() keeps one SettingsViewModel per owner, so this factory runs only when none
    // exists yet; it ignores modelClass and always builds a SettingsViewModel from graph.
    val model: SettingsViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = SettingsViewModel(graph) as T
    })
    // Delegated, so brand is the plain value and can serve as a remember key below; it is null
    // until the branding flow emits.
    val brand by graph.portal.branding.collectAsState(initial = null)
    val xtreamAccounts = graph.accounts.xtreamAccounts.collectAsState(initial = emptyList())
    val emby = graph.accounts.emby.collectAsState(initial = null)
    val cloudTvAccounts = graph.accounts.cloudTvAccounts.collectAsState(initial = emptyList())
    val connectSession = graph.accounts.connectSession.collectAsState(initial = null)
    // No initial value is given here or for refresher.running, which the StateFlow overload of
    // collectAsState allows; it starts from the flow's current value.
    val builtInSignIn = graph.builtInSignIn.config.collectAsState()
    val compact = graph.prefs.railCompact.collectAsState(initial = false)
    val refreshBusy = graph.refresher.running.collectAsState()
    // Holds a page key, not a label; it starts at accounts and survives configuration changes
    // through rememberSaveable.
    val page = rememberSaveable { mutableStateOf(SETTINGS_PAGES.first().first) }
    // Launched in graph.appScope rather than a composition scope, so leaving Settings does not
    // cancel a refresh that has already started.
    val refreshAll: () -> Unit = { graph.appScope.launch { graph.refresher.refreshAll() } }

    BackHandler { nav.popBackStack() }
    // On a TV no system-bar insets are added; on a phone the status and navigation bar padding
    // comes before the 24dp inset.
    Row(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .then(if (tv) Modifier else Modifier.statusBarsPadding().navigationBarsPadding())
            .padding(24.dp),
    ) {
        Column(
            Modifier.width(220.dp).fillMaxHeight().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text("Settings", style = MaterialTheme.typography.headlineMedium)
            // The open page is drawn as a filled button whose click does nothing; every other page
            // is outlined and switches page on click.
            SETTINGS_PAGES.forEach { (key, label) ->
                if (key == page.value) {
                    TvButton(onClick = {}, modifier = Modifier.fillMaxWidth()) { Text(label) }
                } else {
                    TvOutlinedButton(onClick = { page.value = key }, modifier = Modifier.fillMaxWidth()) { Text(label) }
                }
            }
        }
        Column(Modifier.weight(1f).padding(start = 24.dp)) {
            // page and the other State holders are not keys, so their changes reach the existing
            // pane without a new SettingsContentPane being built.
            val pane = remember(brand, model, nav) {
                SettingsContentPane(
                    brand, xtreamAccounts, emby, cloudTvAccounts, page, graph, model, nav, refreshAll,
                    connectSession, builtInSignIn, compact, refreshBusy,
                )
            }
            pane()
        }
    }

    model.embyCertPrompt?.let { info ->
        EmbyCertDialog(
            info = info,
            onTrust = { model.trustEmbyCertificate() },
            onCancel = { model.cancelEmbyCertificate() },
        )
    }
    // The pick destructures into the account and its profiles; the account's profileId marks the
    // current entry, and a choice goes back together with that account.
    model.cloudTvProfilePick?.let { (account, profiles) ->
        CloudTvProfilePickerDialog(
            profiles = profiles,
            accountName = account.displayName,
            current = account.profileId,
            onPick = { model.chooseCloudTvProfile(account, it) },
            onDismiss = { model.closeCloudTvProfilePick() },
        )
    }
}
