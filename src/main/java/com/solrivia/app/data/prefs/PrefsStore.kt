package com.solrivia.app.data.prefs

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.solrivia.app.data.emby.EmbyQuality
import com.solrivia.app.playback.CaptionPrefs
import com.solrivia.app.playback.ClockPosition
import com.solrivia.app.playback.ClockSettings
import com.solrivia.app.playback.ClockSize
import com.solrivia.app.playback.ClockTransparency
import com.solrivia.app.playback.PictureMode
import com.solrivia.app.playback.PictureSettings
import com.solrivia.app.ui.theme.ThemeOptions
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The app's settings file. One top-level delegate, so every Context reaches the same DataStore:
 * DataStore allows a single active instance per file.
 */
internal val Context.prefsDataStore: DataStore<Preferences> by preferencesDataStore(name = "prefs")

/**
 * A typed facade over the app's Preferences DataStore.
 */
class PrefsStore(internal val context: Context) {

    // --- Picture settings, stored as one encoded string ---
    internal val keyPictureSettings = stringPreferencesKey("picture_settings")

    val pictureSettings: Flow<PictureSettings> =
        context.prefsDataStore.data.map { PictureSettings.decode(it[keyPictureSettings]) }

    suspend fun setDefaultPictureMode(mode: PictureMode) {
        // The current settings are decoded inside the edit, so other fields changed by a
        // concurrent edit are kept rather than overwritten with stale values.
        context.prefsDataStore.edit { prefs ->
            val current = PictureSettings.decode(prefs[keyPictureSettings])
            prefs[keyPictureSettings] = current.copy(default = mode.key).encode()
        }
    }

    suspend fun setChannelPictureMode(account: String, streamId: Int, mode: PictureMode) {
        context.prefsDataStore.edit { prefs ->
            val current = PictureSettings.decode(prefs[keyPictureSettings])
            prefs[keyPictureSettings] = current.withChannel(account, streamId, mode).encode()
        }
    }

    // --- On-screen clock overlay settings, stored as one encoded string ---
    internal val keyClockSettings = stringPreferencesKey("clock_settings")

    val clockSettings: Flow<ClockSettings> =
        context.prefsDataStore.data.map { ClockSettings.decode(it[keyClockSettings]) }

    suspend fun setClockEnabled(enabled: Boolean) {
        // Each clock setter decodes and re-encodes the whole blob within one edit, so it changes
        // only its own field.
        context.prefsDataStore.edit { prefs ->
            prefs[keyClockSettings] =
                ClockSettings.decode(prefs[keyClockSettings]).copy(enabled = enabled).encode()
        }
    }

    suspend fun setClockPosition(position: ClockPosition) {
        context.prefsDataStore.edit { prefs ->
            prefs[keyClockSettings] =
                ClockSettings.decode(prefs[keyClockSettings]).copy(position = position.key).encode()
        }
    }

    suspend fun setClockSize(size: ClockSize) {
        context.prefsDataStore.edit { prefs ->
            prefs[keyClockSettings] =
                ClockSettings.decode(prefs[keyClockSettings]).copy(size = size.key).encode()
        }
    }

    suspend fun setClockTransparency(transparency: ClockTransparency) {
        context.prefsDataStore.edit { prefs ->
            prefs[keyClockSettings] = ClockSettings.decode(prefs[keyClockSettings])
                .copy(transparency = transparency.key).encode()
        }
    }

    // --- Global live subtitle preferences ---
    internal val keyLiveCaptions = stringPreferencesKey("live_captions")

    internal val liveCaptions: Flow<CaptionPrefs> =
        context.prefsDataStore.data.map { CaptionPrefs.decode(it[keyLiveCaptions]) }

    internal suspend fun setLiveCaptions(prefs: CaptionPrefs) {
        context.prefsDataStore.edit {
            // Replaces the whole caption blob, so every field of prefs is written together.
            it[keyLiveCaptions] = prefs.encode()
        }
    }

    // --- Autoplay the next episode ---
    internal val keyAutoplayNext = booleanPreferencesKey("autoplay_next")

    /**
     * Autoplay is on until the user turns it off.
     */
    val autoplayNext: Flow<Boolean> =
        context.prefsDataStore.data.map { it[keyAutoplayNext] ?: true }

    suspend fun setAutoplayNext(enabled: Boolean) {
        context.prefsDataStore.edit {
            it[keyAutoplayNext] = enabled
        }
    }

    // --- Default Emby stream quality ---
    private val keyEmbyQuality = stringPreferencesKey("emby_quality")

    val embyQuality: Flow<EmbyQuality> =
        context.prefsDataStore.data.map { EmbyQuality.fromKey(it[keyEmbyQuality]) }

    suspend fun setEmbyQuality(quality: EmbyQuality) {
        context.prefsDataStore.edit {
            it[keyEmbyQuality] = quality.key
        }
    }

    // --- Phone bottom-rail width: false = full rail, true = compact rail ---
    private val keyRailCompact = booleanPreferencesKey("rail_compact")

    val railCompact: Flow<Boolean> =
        context.prefsDataStore.data.map { it[keyRailCompact] ?: false }

    suspend fun setRailCompact(compact: Boolean) {
        context.prefsDataStore.edit {
            it[keyRailCompact] = compact
        }
    }

    // --- Landing page: where the app opens, one of the LANDING_* keys ---
    private val keyLandingPage = stringPreferencesKey("landing_page")

    val landingPage: Flow<String> =
        context.prefsDataStore.data.map { it[keyLandingPage] ?: LANDING_HOME }

    /**
     * The page is stored as given. Reads fall back to LANDING_HOME only when the key is absent.
     */
    suspend fun setLandingPage(page: String) {
        context.prefsDataStore.edit {
            it[keyLandingPage] = page
        }
    }

    // --- Guide auto-scroll ---
    private val keyGuideAutoScroll = booleanPreferencesKey("guide_auto_scroll")

    val guideAutoScroll: Flow<Boolean> =
        context.prefsDataStore.data.map { it[keyGuideAutoScroll] ?: false }

    suspend fun setGuideAutoScroll(enabled: Boolean) {
        context.prefsDataStore.edit {
            it[keyGuideAutoScroll] = enabled
        }
    }

    // --- Remembered last live channel, stored as "streamId|accountKey". ---
    internal val keyLastChannel = stringPreferencesKey("last_live_channel")

    // Order token: setLastChannel only writes when its order is not older than the
    // last one written, so writes completing out of order can't revert to an older
    // channel. Tokens are handed out by `nextLastChannelOrder`.
    private val lastChannelOrder = AtomicLong(Long.MIN_VALUE)
    private val lastChannelOrderSeq = AtomicLong(0)
    private val lastChannelLock = Mutex()

    /** A fresh, strictly increasing order token for `setLastChannel`. */
    fun nextLastChannelOrder(): Long = lastChannelOrderSeq.incrementAndGet()

    suspend fun setLastChannel(accountKey: String, streamId: Int, order: Long) {
        // The check, the edit and the order update run under one lock. Without it, two callers
        // could both pass the check and the older write could land last.
        lastChannelLock.withLock {
            // Equal tokens also pass. The first write always passes because lastChannelOrder
            // starts at Long.MIN_VALUE and tokens start at 1.
            if (order >= lastChannelOrder.get()) {
                context.prefsDataStore.edit {
                    it[keyLastChannel] = "$streamId|$accountKey"
                }
                // Advanced only after the edit returns, so a write that throws leaves the order
                // unchanged and a later, older token can still be written.
                lastChannelOrder.set(order)
            }
        }
    }

    /** The last remembered channel, or null when nothing valid is stored. A
     *  malformed blob with a nonpositive id reads as null rather than a bogus id. */
    suspend fun lastChannel(): Pair<String, Int>? {
        val raw = context.prefsDataStore.data.first()[keyLastChannel] ?: return null
        // The limit of 2 keeps any '|' inside the account key. For example, "42|acct|x" reads as
        // id 42 and account "acct|x".
        val parts = raw.split('|', limit = 2)
        if (parts.size != 2) return null
        val id = parts[0].toIntOrNull()?.takeIf { it > 0 } ?: return null
        val name = parts[1]
        if (name.isBlank()) return null
        // The account key comes first, the reverse of the stored "streamId|accountKey" order.
        return name to id
    }

    // --- Pending required-update manifest JSON; absent = nothing pending. ---
    internal val keyRequiredManifest = stringPreferencesKey("required_update_manifest")

    val requiredManifestJson: Flow<String?> =
        context.prefsDataStore.data.map { it[keyRequiredManifest] }

    /** Persist the pending manifest JSON, or pass null to clear it. */
    suspend fun setRequiredManifestJson(json: String?) {
        // Removing the key, rather than storing an empty string, makes requiredManifestJson emit
        // null.
        context.prefsDataStore.edit { prefs ->
            if (json == null) prefs.remove(keyRequiredManifest) else prefs[keyRequiredManifest] = json
        }
    }

    // --- Guide refresh window in hours: one of GUIDE_REFRESH_CHOICES. Any other
    //     value is stored as GUIDE_REFRESH_DEFAULT_HOURS. ---
    internal val keyGuideRefreshHours = intPreferencesKey("guide_refresh_hours")

    val guideRefreshHours: Flow<Int> =
        context.prefsDataStore.data.map { it[keyGuideRefreshHours] ?: GUIDE_REFRESH_DEFAULT_HOURS }

    suspend fun setGuideRefreshHours(hours: Int) {
        context.prefsDataStore.edit {
            // For example, 12 is stored as 24, and 48 is kept.
            it[keyGuideRefreshHours] = guideRefreshChoice(hours)
        }
    }

    /**
     * Every value outside GUIDE_REFRESH_CHOICES maps to the default, so the stored value is always
     * one of the choices.
     */
    internal fun guideRefreshChoice(hours: Int?): Int =
        if (hours != null && GUIDE_REFRESH_CHOICES.contains(hours)) hours else GUIDE_REFRESH_DEFAULT_HOURS

    // --- Remembered multiview layout name. ---
    internal val keyMultiviewLayout = stringPreferencesKey("multiview_layout")

    val multiviewLayout: Flow<String> =
        context.prefsDataStore.data.map { it[keyMultiviewLayout] ?: "SINGLE" }

    /**
     * The name is stored as given. Reads return "SINGLE" only when the key is absent.
     */
    suspend fun setMultiviewLayout(name: String) {
        context.prefsDataStore.edit {
            it[keyMultiviewLayout] = name
        }
    }

    // --- App-wide text size factor, clamped to FONT_SCALE_MIN..FONT_SCALE_MAX on write. ---
    internal val keyFontScale = floatPreferencesKey("font_scale")

    // Non-finite values fall back to the default before clamping.
    internal fun sanitizeFontScale(raw: Float): Float =
        (if (raw.isFinite()) raw else FONT_SCALE_DEFAULT).coerceIn(FONT_SCALE_MIN, FONT_SCALE_MAX)

    /**
     * Values are clamped when written. The read returns the stored value, or 1.0 when the key is
     * absent.
     */
    val fontScale: Flow<Float> =
        context.prefsDataStore.data.map { it[keyFontScale] ?: FONT_SCALE_DEFAULT }

    suspend fun setFontScale(scale: Float) {
        context.prefsDataStore.edit {
            // For example, 2.0 is stored as 1.4, 0.5 as 0.8, and NaN or infinity as 1.0.
            it[keyFontScale] = sanitizeFontScale(scale)
        }
    }

    // --- Forced UI mode: UI_MODE_UNSET (auto), UI_MODE_MOBILE or UI_MODE_TV. Any
    //     other value is stored as UI_MODE_UNSET. ---
    internal val keyUiMode = stringPreferencesKey("ui_mode")

    val uiMode: Flow<String> =
        context.prefsDataStore.data.map { it[keyUiMode] ?: UI_MODE_UNSET }

    suspend fun setUiMode(mode: String) {
        context.prefsDataStore.edit {
            it[keyUiMode] = normalizeUiMode(mode)
        }
    }

    /**
     * The comparison is case-sensitive, so "TV" or "Mobile" is stored as UI_MODE_UNSET.
     */
    internal fun normalizeUiMode(raw: String?): String =
        if (raw == UI_MODE_TV || raw == UI_MODE_MOBILE) raw else UI_MODE_UNSET

    // --- Theme: background, accent and selection keys, normalized on write. ---
    internal val keyThemeBackground = stringPreferencesKey("theme_background")
    internal val keyThemeAccent = stringPreferencesKey("theme_accent")
    internal val keyThemeSelection = stringPreferencesKey("theme_selection")

    /**
     * An absent key goes through the same normalization as a written one, so reads and writes
     * agree on the resulting key.
     */
    val themeBackground: Flow<String> =
        context.prefsDataStore.data.map { ThemeOptions.normalizeBackground(it[keyThemeBackground].orEmpty()) }

    val themeAccent: Flow<String> =
        context.prefsDataStore.data.map { ThemeOptions.normalizeAccent(it[keyThemeAccent].orEmpty()) }

    val themeSelection: Flow<String> =
        context.prefsDataStore.data.map { ThemeOptions.normalizeSelection(it[keyThemeSelection].orEmpty()) }

    suspend fun setThemeBackground(key: String) {
        context.prefsDataStore.edit {
            it[keyThemeBackground] = ThemeOptions.normalizeBackground(key)
        }
    }

    suspend fun setThemeAccent(key: String) {
        context.prefsDataStore.edit {
            it[keyThemeAccent] = ThemeOptions.normalizeAccent(key)
        }
    }

    suspend fun setThemeSelection(key: String) {
        context.prefsDataStore.edit {
            it[keyThemeSelection] = ThemeOptions.normalizeSelection(key)
        }
    }

    suspend fun setThemePreset(preset: ThemeOptions.ThemePreset) {
        // One edit writes all three keys together, so readers never see a mix of old and new theme
        // values.
        context.prefsDataStore.edit { prefs ->
            prefs[keyThemeBackground] = ThemeOptions.normalizeBackground(preset.background)
            prefs[keyThemeAccent] = ThemeOptions.normalizeAccent(preset.accent)
            prefs[keyThemeSelection] = ThemeOptions.normalizeSelection(preset.selection)
        }
    }

    companion object {
        const val FONT_SCALE_DEFAULT = 1.0f
        const val FONT_SCALE_MAX = 1.4f
        const val FONT_SCALE_MIN = 0.8f
        const val FONT_SCALE_STEP = 0.05f

        const val GUIDE_REFRESH_DEFAULT_HOURS = 24

        /** Landing-page key for the home screen. */
        const val LANDING_HOME = "home"

        /** Live landing-page key for "open on the Live guide". */
        const val LANDING_LIVE = "live"

        /** Landing-page key for "return to wherever you left off". */
        const val LANDING_LAST = "last"

        /** No forced UI mode. */
        const val UI_MODE_UNSET = ""

        /** Forced mobile UI mode. */
        const val UI_MODE_MOBILE = "mobile"

        /** Forced TV UI mode. */
        const val UI_MODE_TV = "tv"

        /**
         * Contains the default, so the fallback value is itself a valid choice.
         */
        val GUIDE_REFRESH_CHOICES: List<Int> = listOf(GUIDE_REFRESH_DEFAULT_HOURS, 48)
    }
}
