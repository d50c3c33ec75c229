package com.solrivia.app.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Libellé d'un bouton d'offre XMLTV à cocher : préfixe visuel « ✓ » quand l'offre
 * est cochée.
 */
@Composable
internal fun PortalEpgOfferButtonLabel(on: Boolean, name: String) {
    // The check-mark prefix is the only change made to the label when on is true.
    Text(if (on) "✓ $name" else name)
}
