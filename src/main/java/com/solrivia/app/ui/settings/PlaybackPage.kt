package com.solrivia.app.ui.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solrivia.app.AppGraph
import com.solrivia.app.data.accounts.CloudTvAccount
import com.solrivia.app.data.accounts.EmbyAccount
import com.solrivia.app.data.accounts.XtreamAccount
import com.solrivia.app.data.accounts.key
import com.solrivia.app.data.emby.EmbyQuality
import com.solrivia.app.data.engine.EngineConfig
import com.solrivia.app.data.engine.VodEngineConfig
import com.solrivia.app.playback.ClockPosition
import com.solrivia.app.playback.ClockSettings
import com.solrivia.app.playback.ClockSize
import com.solrivia.app.playback.ClockTransparency
import com.solrivia.app.playback.PictureMode
import com.solrivia.app.playback.PictureSettings
import com.solrivia.app.ui.common.TvOutlinedButton
import kotlinx.coroutines.launch

/** Engine choices as stored by EngineOverrideStore. */
private val ENGINES = listOf("auto", "exo", "vlc")

private fun engineLabel(mode: String): String = when (mode) {
    "exo" -> "ExoPlayer"
    "vlc" -> "VLC"
    else -> "Auto"
}

/**
 * Settings › Playback: the player engine per line (live) and per VOD scope, autoplay of the next
 * episode, the default picture size, the Emby streaming quality and the on-screen clock.
 */
@Composable
fun PlaybackPage(
    graph: AppGraph,
    model: SettingsViewModel,
    xtreamAccounts: List<XtreamAccount>,
    cloudTvAccounts: List<CloudTvAccount>,
    emby: EmbyAccount?,
) {
    val scope = rememberCoroutineScope()
    val autoplay by graph.prefs.autoplayNext.collectAsState(initial = true)
    val picture by graph.prefs.pictureSettings.collectAsState(initial = PictureSettings())
    val quality by graph.prefs.embyQuality.collectAsState(initial = EmbyQuality.ORIGINAL)
    val clock by graph.prefs.clockSettings.collectAsState(initial = ClockSettings())

    SectionHeader("Playback", "Defaults for every channel and title; the player menu can still change them per item.")

    val lines = xtreamAccounts.map { it.key to it.displayName } + cloudTvAccounts.map { it.key to it.displayName }
    lines.forEach { (key, name) ->
        val config by remember(key) { graph.engineOverrides.config(key) }.collectAsState(initial = EngineConfig())
        SettingRow("$name: live player") {
            ChoiceButtons(ENGINES, config.accountDefault, ::engineLabel) { model.setAccountEngine(key, it) }
        }
    }
    val vodScopes = xtreamAccounts.map { it.key to it.displayName } +
        listOfNotNull(emby?.let { it.key to "${it.username.ifBlank { "Emby" }} (Emby)" })
    vodScopes.forEach { (key, name) ->
        val config by remember(key) { graph.engineOverrides.vodConfig(key) }.collectAsState(initial = VodEngineConfig())
        SettingRow("$name: movies and series player") {
            ChoiceButtons(ENGINES, config.default, ::engineLabel) { model.setVodEngine(key, it) }
        }
    }

    SettingRow("Play the next episode", if (autoplay) "On" else "Off") {
        TvOutlinedButton(onClick = { model.setAutoplayNext(!autoplay) }) { Text(if (autoplay) "Turn off" else "Turn on") }
    }
    SettingRow("Picture size", model.pictureStatus) {
        ChoiceButtons(PictureMode.entries, picture.defaultMode, { it.label }) { model.setPictureMode(it) }
    }
    if (emby != null) {
        SettingRow("Emby quality", "The most the server sends; lower it on a slow connection.") {
            ChoiceButtons(EmbyQuality.entries, quality, ::qualityLabel) { scope.launch { graph.prefs.setEmbyQuality(it) } }
        }
    }

    Spacer(Modifier.height(12.dp))
    SettingRow("On-screen clock", if (clock.enabled) "Shown over the player" else "Hidden") {
        TvOutlinedButton(onClick = { scope.launch { SetClockEnabled(graph, clock)(this) } }) {
            Text(if (clock.enabled) "Hide" else "Show")
        }
    }
    if (clock.enabled) {
        SettingRow("Clock position") {
            ChoiceButtons(ClockPosition.entries, ClockPosition.entries.firstOrNull { it.key == clock.position }, ::keyLabel) {
                scope.launch { SetClockPosition(graph, it)(this) }
            }
        }
        SettingRow("Clock size") {
            ChoiceButtons(ClockSize.entries, ClockSize.entries.firstOrNull { it.key == clock.size }, ::keyLabel) {
                scope.launch { SetClockSize(graph, it)(this) }
            }
        }
        SettingRow("Clock transparency") {
            ChoiceButtons(ClockTransparency.entries, ClockTransparency.entries.firstOrNull { it.key == clock.transparency }, ::keyLabel) {
                scope.launch { SetClockTransparency(graph, it)(this) }
            }
        }
    }
}

private fun qualityLabel(quality: EmbyQuality): String =
    if (quality == EmbyQuality.ORIGINAL) "Original" else "${quality.bitrate / 1_000_000} Mbps"

/** "top_left" -> "Top left". */
private fun keyLabel(value: Enum<*>): String {
    val key = when (value) {
        is ClockPosition -> value.key
        is ClockSize -> value.key
        is ClockTransparency -> value.key
        else -> value.name.lowercase()
    }
    return key.replace('_', ' ').replaceFirstChar { it.uppercase() }
}
