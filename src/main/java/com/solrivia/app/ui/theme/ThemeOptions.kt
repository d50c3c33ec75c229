package com.solrivia.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Single source of truth for the theme choices offered in the app's settings.
 *
 * The palette is three user choices — a **background tone**, an **accent color** and a **focus
 * selection**. A named [ThemePreset] simply picks a *set* of these three. Each tone ships a
 * background/surface set of its own.
 */
object ThemeOptions {

    /** A background choice: the base background plus its two matching surface tones. */
    class BackgroundTone(
        val key: String,
        val label: String,
        /** The canvas behind everything. */
        val background: Color,
        /** Default surface (cards, menus, dialogs). */
        val surface: Color,
        /** Elevated/selected surface (chips, active rows, pressed states). */
        val surfaceVariant: Color,
    )

    /** A preset accent color. */
    class AccentColor(
        val key: String,
        val label: String,
        val color: Color,
    )

    /** A named theme preset — just a labelled set of the three user choices. */
    class ThemePreset(
        val key: String,
        val label: String,
        val background: String,
        val accent: String,
        val selection: String,
    )

    /** Selectable background tones. */
    val backgrounds: List<BackgroundTone> = listOf(
        BackgroundTone("dark", "Dark", Color(0xFF101318), Color(0xFF1A1E26), Color(0xFF232833)),
        BackgroundTone("black", "Black", Color(0xFF000000), Color(0xFF0E0E0E), Color(0xFF1A1A1A)),
        BackgroundTone("grey", "Grey", Color(0xFF1C1C1E), Color(0xFF28282B), Color(0xFF323235)),
        BackgroundTone("blue_grey", "Blue grey", Color(0xFF12181F), Color(0xFF1C2630), Color(0xFF273340)),
        BackgroundTone("indigo", "Indigo", Color(0xFF10122A), Color(0xFF1A1D3A), Color(0xFF25294C)),
        BackgroundTone("purple", "Purple", Color(0xFF1A1024), Color(0xFF26193A), Color(0xFF33224E)),
        BackgroundTone("red", "Red", Color(0xFF1C0F12), Color(0xFF2A181C), Color(0xFF3A2228)),
        BackgroundTone("brown", "Brown", Color(0xFF1A1410), Color(0xFF27201A), Color(0xFF342B23)),
        BackgroundTone("teal", "Teal", Color(0xFF0B1A1A), Color(0xFF142727), Color(0xFF1D3434)),
        BackgroundTone("green", "Green", Color(0xFF0E170F), Color(0xFF17231A), Color(0xFF212F24)),
    )

    /** Selectable accent colors. */
    val accents: List<AccentColor> = listOf(
        AccentColor("blue", "Blue", Color(0xFF378ADD)),
        AccentColor("red", "Red", Color(0xFFEF5350)),
        AccentColor("pink", "Pink", Color(0xFFEC407A)),
        AccentColor("purple", "Purple", Color(0xFFBA68C8)),
        AccentColor("indigo", "Indigo", Color(0xFF7986CB)),
        AccentColor("cyan", "Cyan", Color(0xFF26C6DA)),
        AccentColor("teal", "Teal", Color(0xFF26A69A)),
        AccentColor("green", "Green", Color(0xFF66BB6A)),
        AccentColor("lime", "Lime", Color(0xFFD4E157)),
        AccentColor("yellow", "Yellow", Color(0xFFFFEE58)),
        AccentColor("amber", "Amber", Color(0xFFFFCA28)),
        AccentColor("orange", "Orange", Color(0xFFFFA726)),
        AccentColor("brown", "Brown", Color(0xFFA1887F)),
        AccentColor("grey", "Grey", Color(0xFFBDBDBD)),
        AccentColor("blue_grey", "Blue grey", Color(0xFF90A4AE)),
        AccentColor("white", "White", Color(0xFFFFFFFF)),
    )

    /**
     * Must stay below backgrounds: object properties initialize in source order, so moving this
     * line above the list would map an uninitialized list. The same holds for accentKeys.
     */
    val backgroundKeys: List<String> = backgrounds.map { it.key }
    val accentKeys: List<String> = accents.map { it.key }

    /** Sentinel stored in [selectionKeys] meaning "use the configured accent color". */
    const val SELECTION_ACCENT = "accent"

    /** The literal white selection key, kept distinct from [SELECTION_ACCENT]. */
    const val SELECTION_WHITE = "white"

    /**
     * Keys for the selection option: white first, then the follow-accent sentinel, then every
     * other accent color. Built from [accents] so it stays in sync with the accent list.
     */
    val selectionKeys: List<String> = listOf(SELECTION_DEFAULT, SELECTION_ACCENT) +
        accentKeys.filter { it != SELECTION_DEFAULT }

    /**
     * A null or unlisted key falls back to "white", e.g. "magenta" gives "white". The sentinel
     * "accent" is in selectionKeys, so it passes through unchanged.
     */
    fun normalizeSelection(raw: String?): String =
        if (raw == null || raw !in selectionKeys) SELECTION_DEFAULT else raw

    /** Display label for a selection key — "Accent color" for the follow-accent sentinel. */
    fun selectionLabel(key: String): String = when (key) {
        // The sentinel is checked first because "accent" is not an accent key, and accentLabel
        // would echo the raw key "accent" back.
        SELECTION_ACCENT -> "Accent color"
        else -> accentLabel(key)
    }

    /** Resolves a selection key to the actual color, given the currently configured [accent]. */
    fun selectionColor(key: String?, accent: Color): Color =
        when (val k = normalizeSelection(key)) {
            // Here accent is the parameter color, while accent(k) below is the lookup function.
            // Every other normalized key, including "white", is an accent key, so the lookup
            // resolves it.
            SELECTION_ACCENT -> accent
            else -> accent(k).color
        }

    /**
     * Named presets the user can pick in a single step. A preset just selects a set of the three
     * choices above (background / accent / selection).
     */
    val presets: List<ThemePreset> = listOf(
        ThemePreset("tandem", "Tandem", background = "dark", accent = "blue", selection = SELECTION_DEFAULT),
        ThemePreset("midnight", "Midnight", background = "black", accent = "blue_grey", selection = SELECTION_DEFAULT),
        ThemePreset("graphite", "Graphite", background = "grey", accent = "cyan", selection = SELECTION_DEFAULT),
        ThemePreset("ocean", "Ocean", background = "blue_grey", accent = "cyan", selection = SELECTION_ACCENT),
        ThemePreset("royal", "Royal", background = "indigo", accent = "amber", selection = SELECTION_DEFAULT),
        ThemePreset("orchid", "Orchid", background = "purple", accent = "pink", selection = SELECTION_DEFAULT),
        ThemePreset("ember", "Ember", background = "red", accent = "orange", selection = SELECTION_ACCENT),
        ThemePreset("walnut", "Walnut", background = "brown", accent = "amber", selection = SELECTION_DEFAULT),
        ThemePreset("lagoon", "Lagoon", background = "teal", accent = "lime", selection = SELECTION_DEFAULT),
        ThemePreset("forest", "Forest", background = "green", accent = "green", selection = SELECTION_DEFAULT),
        ThemePreset("high_contrast", "High contrast", background = "black", accent = "yellow", selection = "yellow"),
    )

    /**
     * Keeps the same order as presets, so list positions line up with presets.
     */
    val presetKeys: List<String> = presets.map { it.key }

    /**
     * Returns null for null, "custom" or any unknown key. The first preset with a matching key
     * wins, so a duplicate key would never be reached.
     */
    fun preset(key: String?): ThemePreset? = presets.firstOrNull { it.key == key }

    /**
     * The preset matching a stored background + accent + selection triple, or null when the
     * stored combination isn't one of the presets.
     */
    fun presetFor(background: String, accent: String, selection: String): ThemePreset? =
        presets.firstOrNull { it.background == background && it.accent == accent && it.selection == selection }

    /** Default background key. */
    const val BACKGROUND_DEFAULT = "dark"

    /** Default accent key. */
    const val ACCENT_DEFAULT = "blue"

    /** Default selection key: white rather than [SELECTION_ACCENT]. */
    const val SELECTION_DEFAULT = SELECTION_WHITE

    /** Normalizes a stored background/accent key to a known value (never throws on stale/garbage input). */
    fun normalizeBackground(raw: String?): String =
        if (raw == null || raw !in backgroundKeys) BACKGROUND_DEFAULT else raw

    /**
     * Unknown or null input becomes "blue", e.g. a removed accent key read from old settings.
     */
    fun normalizeAccent(raw: String?): String =
        if (raw == null || raw !in accentKeys) ACCENT_DEFAULT else raw

    /**
     * first() cannot throw only because the normalized key always exists in backgrounds. Removing
     * the "dark" tone (BACKGROUND_DEFAULT) would make every unknown key throw
     * NoSuchElementException.
     */
    fun background(key: String?): BackgroundTone =
        backgrounds.first { it.key == normalizeBackground(key) }

    /**
     * Same rule as background(): "blue" (ACCENT_DEFAULT) must remain an accent key, or first()
     * throws for stale or null input.
     */
    fun accent(key: String?): AccentColor =
        accents.first { it.key == normalizeAccent(key) }

    /**
     * Display label for a background/accent key. Unlike [background]/[accent] this does not
     * normalize the key, and falls back to the raw key if unknown.
     */
    fun backgroundLabel(key: String): String =
        backgrounds.firstOrNull { it.key == key }?.label ?: key

    /**
     * Also backs selectionLabel, so the selection key "white" shows as "White". An unknown key is
     * shown as-is.
     */
    fun accentLabel(key: String): String =
        accents.firstOrNull { it.key == key }?.label ?: key

    /** Label for the "Custom" state shown when the background/accent don't match any preset. */
    const val PRESET_CUSTOM_LABEL = "Custom"

    /** Identifier for the implicit "custom / no preset" state. */
    const val PRESET_CUSTOM = "custom"

    /** Default preset key (the "tandem" preset). */
    const val PRESET_DEFAULT = "tandem"
}
