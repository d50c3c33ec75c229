package com.solrivia.app.ui.mode

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Expoe o modo ecrã actual para qualquer composable que precise de perceber se esta a correr no
 * layout TV ou no mobile. `false`/TV e o default.
 */
val LocalIsMobile: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/**
 * Decide o modo de layout por defeito: "tv" em modo televisao ou com leanback, "mobile" quando ha
 * ecrã tactil, "tv" nos restantes casos.
 */
fun detectDefaultUiMode(context: Context): String {
    // Masking keeps only the type bits, because uiMode also carries night-mode bits that would
    // break the equality.
    val isTvUiMode = (context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
        Configuration.UI_MODE_TYPE_TELEVISION
    val pm = context.packageManager
    return when {
        // TV signals are checked before touch, so a TV that also reports a touchscreen still gets
        // "tv".
        isTvUiMode ||
            pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK_ONLY) -> "tv"
        // Touch alone means mobile; devices with neither signal fall back to "tv".
        pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN) -> "mobile"
        else -> "tv"
    }
}
