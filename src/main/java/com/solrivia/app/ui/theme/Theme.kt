package com.solrivia.app.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnitType
import androidx.compose.ui.unit.sp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Base palette that every resolved scheme copies. Its primary is the fallback accent, and its
 * onPrimary is used only with that fallback.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF378ADD), onPrimary = Color.White,
    secondary = Color(0xFF5DCAA5), onSecondary = Color(0xFF04342C),
    background = Color(0xFF101318), onBackground = Color(0xFFE8EAED),
    surface = Color(0xFF1A1E26), onSurface = Color(0xFFE8EAED),
    surfaceVariant = Color(0xFF232833), onSurfaceVariant = Color(0xFFC7CCD4),
    error = Color(0xFFF09595), onError = Color(0xFF501313),
)

/** Minimum contrast the accent must keep against the background + surfaces to stay legible
 *  (icons, text, outlines). Below this the swatch is dropped — see [resolveColorScheme]. */
const val ACCENT_MIN_CONTRAST = 3.0

/** Minimum contrast the bubble **ring** must keep against both the bubble it sits on AND the
 *  ground around it. Separate from [ACCENT_MIN_CONTRAST]: when the ring can't reach 2:1 it is
 *  swapped for white or black (see [focusRingOver]). */
const val RING_MIN_CONTRAST = 2.0

/** Whether [accent] is legible/visible against the background and both surfaces of [tone] —
 *  the accent must clear contrast on ALL of them. */
fun accentUsableOn(accent: Color, tone: ThemeOptions.BackgroundTone): Boolean =
    listOf(tone.background, tone.surface, tone.surfaceVariant)
        .all { contrastRatio(accent, it) >= ACCENT_MIN_CONTRAST }

/**
 * Piecewise sRGB decode used by WCAG: channels up to 0.03928 are linear (divided by 12.92),
 * brighter ones follow the 2.4 power curve. Channel 0 gives 0.0 and 255 gives 1.0.
 */
private fun srgbToLinear(channel: Int): Double {
    val c = channel / 255.0
    return if (c <= 0.03928) c / 12.92 else ((c + 0.055) / 1.055).pow(2.4)
}

/**
 * Weights sum to 1, so white has luminance 1.0 and black 0.0. Green dominates, so pure green reads
 * far lighter than pure blue.
 */
private fun relLuminance(rgb: Long): Double {
    val r = srgbToLinear(((rgb shr 16) and 0xFF).toInt())
    val g = srgbToLinear(((rgb shr 8) and 0xFF).toInt())
    val b = srgbToLinear((rgb and 0xFF).toInt())
    return 0.2126 * r + 0.7152 * g + 0.0722 * b
}

/**
 * Channels are rounded to 8 bits before packing so a Color and the same hex value give an
 * identical luminance. Alpha is ignored.
 */
private fun relLuminance(c: Color): Double {
    val rgb = ((c.red * 255).roundToInt().toLong() shl 16) or
        ((c.green * 255).roundToInt().toLong() shl 8) or
        (c.blue * 255).roundToInt().toLong()
    return relLuminance(rgb)
}

/** WCAG contrast ratio (1..21) between two colours. */
fun contrastRatio(a: Color, b: Color): Double {
    // The 0.05 offset keeps the ratio finite for black: white against black is 1.05 / 0.05 = 21,
    // and any colour against itself is 1.
    val la = relLuminance(a)
    val lb = relLuminance(b)
    return (max(la, lb) + 0.05) / (min(la, lb) + 0.05)
}

/** Picks white or black as the "on" colour for [c], whichever has the better contrast. */
private fun onColorFor(c: Color): Color =
    if (contrastRatio(Color.White, c) >= contrastRatio(Color.Black, c)) Color.White else Color.Black

/** The ring to draw around an element filled with [fill] and surrounded by [outside]: [ring] is
 *  kept when it reaches [RING_MIN_CONTRAST] against BOTH, else white when white reaches it
 *  against [fill], otherwise black. */
fun focusRingOver(fill: Color, outside: Color, ring: Color): Color =
    if (min(contrastRatio(ring, fill), contrastRatio(ring, outside)) >= RING_MIN_CONTRAST) ring
    else if (contrastRatio(Color.White, fill) >= RING_MIN_CONTRAST) Color.White else Color.Black

/**
 * Parses a brand colour ([hex] = `#RRGGBB`/`RRGGBB`, or an 8-digit value with a leading alpha
 * byte, or `null` when absent) and returns it only when it would be legible on [tone] — the same
 * [ACCENT_MIN_CONTRAST] gate the picker swatches pass. Returns null for no branding, an
 * unparseable value, or one that fails contrast; callers fall back to the account's chosen accent.
 */
private fun parseHexColor(hex: String?, tone: ThemeOptions.BackgroundTone): Color? {
    // Only one leading '#' is dropped, after trimming. A null value means no branding.
    val clean = hex?.trim()?.removePrefix("#") ?: return null
    // Only hex digits pass, which also rejects a sign that toLong(16) would otherwise accept.
    if (clean.any { it !in '0'..'9' && it !in 'a'..'f' && it !in 'A'..'F' }) return null
    val rgb = when (clean.length) {
        6 -> runCatching { clean.toLong(16) }.getOrNull()
        // The low 24 bits keep RGB and drop the alpha byte, so "FF378ADD" becomes 0x378ADD.
        8 -> runCatching { clean.toLong(16) and 0xFFFFFF }.getOrNull() // tolerate a leading alpha byte
        else -> null
    } ?: return null
    // Always forced opaque, whatever alpha was supplied.
    val brand = Color(0xFF000000L or rgb)
    return brand.takeIf { accentUsableOn(it, tone) }
}

/** Scale MD3 text styles by [scale]. Only sp font sizes and line heights are scaled; other
 *  units are left unchanged. */
private fun TextStyle.scaledBy(scale: Float): TextStyle = copy(
    fontSize = if (fontSize.type == TextUnitType.Sp) (fontSize.value * scale).sp else fontSize,
    lineHeight = if (lineHeight.type == TextUnitType.Sp) (lineHeight.value * scale).sp
    else lineHeight,
)

private fun scaledTypography(scale: Float): Typography {
    val t = Typography()
    // At exactly 1 the stock Typography is returned without copying any style.
    if (scale == 1f) return t
    return Typography(
        displayLarge = t.displayLarge.scaledBy(scale), displayMedium = t.displayMedium.scaledBy(scale),
        displaySmall = t.displaySmall.scaledBy(scale),
        headlineLarge = t.headlineLarge.scaledBy(scale), headlineMedium = t.headlineMedium.scaledBy(scale),
        headlineSmall = t.headlineSmall.scaledBy(scale),
        titleLarge = t.titleLarge.scaledBy(scale), titleMedium = t.titleMedium.scaledBy(scale),
        titleSmall = t.titleSmall.scaledBy(scale),
        bodyLarge = t.bodyLarge.scaledBy(scale), bodyMedium = t.bodyMedium.scaledBy(scale),
        bodySmall = t.bodySmall.scaledBy(scale),
        labelLarge = t.labelLarge.scaledBy(scale), labelMedium = t.labelMedium.scaledBy(scale),
        labelSmall = t.labelSmall.scaledBy(scale),
    )
}

/** App text-scale multiplier (clamped to 0.8 … 1.4 by [TandemTheme]). Typography sizes already
 *  bake it in; this exposes the factor for code that sizes text itself. */
val LocalFontScale = staticCompositionLocalOf { 1f }

/** The resolved remote border/glow color (see [ThemeOptions.selectionColor]), provided where
 *  [TandemTheme] is composed. Default = white. */
val LocalFocusColor = staticCompositionLocalOf { Color.White }

fun resolveFocusColor(selectionKey: String, scheme: ColorScheme): Color =
    ThemeOptions.selectionColor(selectionKey, scheme.primary)

/** Whether [accentColorHex] would be used as the primary colour on the [backgroundKey] background. */
fun brandingAccentApplies(accentColorHex: String?, backgroundKey: String): Boolean =
    parseHexColor(accentColorHex, ThemeOptions.background(backgroundKey)) != null

/**
 * Builds a MaterialTheme ColorScheme from the user's chosen tonal background + accent
 * (see [ThemeOptions]). All surface roles are overridden to the picked background+surface so it
 * applies globally, while text stays light. An accent that fails contrast on the background
 * keeps this palette's blue.
 *
 * A valid [brandingAccentHex] replaces the user's accent as the *primary*, only when it is
 * legible on the chosen [backgroundKey] — the same contrast gate the picker swatches pass. It
 * never touches the background or surfaces.
 */
fun resolveColorScheme(
    backgroundKey: String,
    accentKey: String,
    brandingAccentHex: String? = null,
): ColorScheme {
    val tone = ThemeOptions.background(backgroundKey)
    val picked = ThemeOptions.accent(accentKey).color
    // An accent that fails contrast on any of the three tone colours falls back to the palette
    // blue, not to another accent.
    var primary = if (accentUsableOn(picked, tone)) picked else DarkColors.primary
    val brand = parseHexColor(brandingAccentHex, tone)
    // A brand colour wins even over a usable picked accent. It has already passed the same
    // contrast gate inside parseHexColor.
    if (brand != null) primary = brand
    // The palette's own primary keeps the palette's onPrimary; any other accent gets the
    // luminance-picked glyph.
    val onPrimary = if (brand == null && primary == DarkColors.primary) DarkColors.onPrimary
        else onColorFor(primary)
    // Roles not listed here, such as secondary and error, keep the DarkColors values for every
    // tone.
    return DarkColors.copy(
        primary = primary,
        onPrimary = onPrimary,
        background = tone.background,
        surface = tone.surface,
        surfaceVariant = tone.surfaceVariant,
        // M3 elevation surfaces derive from the palette.
        surfaceTint = primary,
        surfaceBright = tone.surfaceVariant,
        surfaceDim = tone.background,
        surfaceContainer = tone.surface,
        surfaceContainerHigh = tone.surfaceVariant,
        surfaceContainerHighest = tone.surfaceVariant,
        surfaceContainerLow = tone.surface,
        surfaceContainerLowest = tone.background,
    )
}

@Composable
fun TandemTheme(
    brandingAccentHex: String? = null,
    fontScale: Float = 1f,
    backgroundKey: String = "dark",
    accentKey: String = "blue",
    selectionKey: String = "white",
    content: @Composable () -> Unit,
) {
    val colors = resolveColorScheme(backgroundKey, accentKey, brandingAccentHex)
    // The focus colour is resolved against the final primary, so a brand override also reaches it.
    val focus = resolveFocusColor(selectionKey, colors)
    // Clamp hard: a non-finite or out-of-range value must never zero out (or explode) every text size.
    val scale = fontScale.takeUnless { it.isNaN() || it.isInfinite() }?.coerceIn(0.8f, 1.4f) ?: 1f
    // Both locals are static, so a change in scale or focus colour recomposes all of content
    // rather than only the places that read them.
    CompositionLocalProvider(LocalFontScale provides scale, LocalFocusColor provides focus) {
        MaterialTheme(colorScheme = colors, typography = scaledTypography(scale), content = content)
    }
}
