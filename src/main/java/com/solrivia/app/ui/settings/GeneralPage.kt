/*
 * Draws the General settings section from preference flows collected as Compose state, each with
 * an initial value, so the first frame shows those values until the stored ones arrive. Changes go
 * either through the view model's setters or straight to graph.prefs and the theme helpers, in
 * coroutines launched on the page's composition scope. Two local flags open the add-source text
 * dialog and the theme preset picker, which are drawn at the end of the page. The cache size is
 * measured once each time the page enters composition.
 */
package com.solrivia.app.ui.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.solrivia.app.AppGraph
import com.solrivia.app.data.epg.ExtraEpgData
import com.solrivia.app.data.prefs.PrefsStore
import com.solrivia.app.ui.common.TvOutlinedButton
import com.solrivia.app.ui.common.TvTextEditDialog
import com.solrivia.app.ui.common.formatBytes
import com.solrivia.app.ui.theme.ThemeOptions
import kotlinx.coroutines.launch

/** Text sizes offered, as font scale factors within PrefsStore's bounds. */
private val TEXT_SIZES = listOf(0.85f to "Small", 1.0f to "Default", 1.15f to "Large", 1.3f to "Larger")

/**
 * Settings › General: look (theme preset, accent, selection, text size, compact rail, UI mode),
 * the landing page, guides (refresh window, auto-scroll, extra XMLTV sources, portal guide,
 * program reminders), refreshing every source, and the cache.
 */
@Composable
fun GeneralPage(
    graph: AppGraph,
    model: SettingsViewModel,
    nav: NavController,
    compact: Boolean,
    refreshAll: () -> Unit,
    refreshBusy: Boolean,
) {
    // Coroutines launched here are cancelled when the page leaves composition, so a write started
    // just before leaving may not finish.
    val scope = rememberCoroutineScope()
    // With the empty initial colours, no preset matches until the real values arrive, so the theme
    // row can briefly read "Custom".
    val background by graph.prefs.themeBackground.collectAsState(initial = "")
    val accent by graph.prefs.themeAccent.collectAsState(initial = "")
    val selection by graph.prefs.themeSelection.collectAsState(initial = "")
    val fontScale by graph.prefs.fontScale.collectAsState(initial = PrefsStore.FONT_SCALE_DEFAULT)
    val uiMode by graph.prefs.uiMode.collectAsState(initial = PrefsStore.UI_MODE_UNSET)
    val landing by graph.prefs.landingPage.collectAsState(initial = PrefsStore.LANDING_HOME)
    val refreshHours by graph.prefs.guideRefreshHours.collectAsState(initial = PrefsStore.GUIDE_REFRESH_DEFAULT_HOURS)
    val autoScroll by graph.prefs.guideAutoScroll.collectAsState(initial = true)
    // remember(model) keeps one flow per view model; calling epgData() on every recomposition
    // would hand collectAsState a new flow and restart collection each time.
    val epg by remember(model) { model.epgData() }.collectAsState(initial = ExtraEpgData())
    val accounts by graph.accounts.xtreamAccounts.collectAsState(initial = emptyList())
    var addingSource by remember { mutableStateOf(false) }
    var pickingPreset by remember { mutableStateOf(false) }

    // The Unit key makes the measurement run once per entry into composition.
    LaunchedEffect(Unit) { model.measureCache() }

    SectionHeader("General")

    // A preset matches only when background, accent and selection all equal its keys; any other
    // mix is labelled "Custom".
    val preset = ThemeOptions.presets.firstOrNull {
        it.background == background && it.accent == accent && it.selection == selection
    }
    SettingRow("Theme", preset?.label ?: "Custom") {
        TvOutlinedButton(onClick = { pickingPreset = true }) { Text("Choose") }
    }
    SettingRow("Accent colour") {
        // The label lookup searches the same accents list the keys come from, so first always
        // finds a match.
        ChoiceButtons(ThemeOptions.accents.map { it.key }, accent, { key -> ThemeOptions.accents.first { it.key == key }.label }) {
            scope.launch { SetThemeAccent(graph, it)(this) }
        }
    }
    SettingRow("Selection colour") {
        ChoiceButtons(ThemeOptions.selectionKeys, ThemeOptions.normalizeSelection(selection), ThemeOptions::selectionLabel) {
            scope.launch { SetThemeSelection(graph, it)(this) }
        }
    }
    SettingRow("Text size") {
        // Matching uses exact float equality: a stored scale of 1.2f equals none of the four
        // sizes, so no button is highlighted.
        ChoiceButtons(TEXT_SIZES, TEXT_SIZES.firstOrNull { it.first == fontScale }, { it.second }) { model.setFontScale(it.first) }
    }
    // compact comes from the caller; the button writes its inverse and does not read a preference
    // here.
    SettingRow("Compact side rail", if (compact) "On" else "Off") {
        TvOutlinedButton(onClick = { scope.launch { SetRailCompact(graph, !compact)(this) } }) {
            Text(if (compact) "Turn off" else "Turn on")
        }
    }
    SettingRow("Layout", "Applies the next time the app starts.") {
        ChoiceButtons(
            listOf(PrefsStore.UI_MODE_UNSET, PrefsStore.UI_MODE_TV, PrefsStore.UI_MODE_MOBILE),
            uiMode,
            { if (it == PrefsStore.UI_MODE_TV) "TV" else if (it == PrefsStore.UI_MODE_MOBILE) "Phone" else "Automatic" },
        ) { scope.launch { graph.prefs.setUiMode(it) } }
    }
    SettingRow("Start on") {
        ChoiceButtons(
            listOf(PrefsStore.LANDING_HOME, PrefsStore.LANDING_LIVE, PrefsStore.LANDING_LAST),
            landing,
            { if (it == PrefsStore.LANDING_LIVE) "Live TV" else if (it == PrefsStore.LANDING_LAST) "Last channel" else "Home" },
        ) { model.setLandingPage(it) }
    }

    Spacer(Modifier.height(12.dp))
    SettingRow("Reload the guide every") {
        // Each choice is labelled with its hour count, so 12 reads "12 hours".
        ChoiceButtons(PrefsStore.GUIDE_REFRESH_CHOICES, refreshHours, { "$it hours" }) { model.setGuideRefreshHours(it) }
    }
    SettingRow("Scroll the guide to now", if (autoScroll) "On" else "Off") {
        TvOutlinedButton(onClick = { scope.launch { graph.prefs.setGuideAutoScroll(!autoScroll) } }) {
            Text(if (autoScroll) "Turn off" else "Turn on")
        }
    }
    SettingRow("Extra guide sources", "XMLTV (.xml or .xml.gz) addresses that add programs to your channels.") {
        TvOutlinedButton(onClick = { addingSource = true }) { Text("Add source") }
    }
    // One row per extra source, with one toggle per Xtream line; source.accounts holds the keys of
    // the lines the source applies to.
    epg.sources.forEach { source ->
        SettingRow(source.label.ifBlank { source.url }, source.url) {
            accounts.forEach { account ->
                val on = account.key in source.accounts
                // Each press sends the inverse of the current membership for this source URL and
                // line key.
                TvOutlinedButton(onClick = { model.setEpgSourceEnabled(source.url, account.key, !on) }) {
                    EpgSourceItemLabel(on, account.displayName)(this)
                }
            }
            TvOutlinedButton(onClick = { model.removeEpgSource(source.url) }) { Text("Remove") }
        }
    }
    // The provider guide row appears only when a portal guide exists and at least one Xtream line
    // is set up.
    if (model.hasPortalEpg && accounts.isNotEmpty()) {
        SettingRow("Provider guide", "The guide your provider's portal offers for each line.") {
            accounts.forEach { account ->
                val on = account.key in epg.portalSync
                // Membership of the line key in portalSync decides the toggle's current state, and
                // the press sends its inverse.
                TvOutlinedButton(onClick = { model.setEpgPortalSync(account.key, !on) }) {
                    EpgSourceRowLabel(on, account.displayName)(this)
                }
            }
        }
    }
    ProgramRemindersSection(graph)

    Spacer(Modifier.height(12.dp))
    SettingRow("Refresh all sources", "Reloads channels, movies, series and guides now.") {
        // refreshAll and refreshBusy come from the caller, so this page neither runs the refresh
        // nor tracks its progress.
        TvOutlinedButton(onClick = refreshAll, enabled = !refreshBusy) { Text(if (refreshBusy) "Refreshing…" else "Refresh") }
    }
    SettingRow(
        "Cache",
        model.cacheStatus ?: model.cacheBytes?.let { "Posters and guides use ${formatBytes(it)}." } ?: "Measuring…",
    ) {
        TvOutlinedButton(onClick = { model.clearCache() }, enabled = !model.busy) { Text("Clear cache") }
    }

    // Saving adds the typed address and closes the dialog; the hint is placeholder text, and the
    // dialog opens empty.
    if (addingSource) {
        TvTextEditDialog(
            initial = "",
            title = "Guide source address",
            numeric = false,
            onSave = { model.addEpgSource(it); addingSource = false },
            onDismiss = { addingSource = false },
            hint = "https://epg.example/guide.xml.gz",
        )
    }
    // onPick only launches the save; pickingPreset is reset only in onDismiss.
    if (pickingPreset) {
        OptionPickerDialog(
            title = "Theme",
            options = ThemeOptions.presets,
            selected = preset,
            label = { it.label },
            onPick = { scope.launch { saveThemePreset(graph, it) } },
            onDismiss = { pickingPreset = false },
        )
    }
}
