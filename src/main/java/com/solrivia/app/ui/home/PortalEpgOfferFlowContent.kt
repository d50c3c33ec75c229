package com.solrivia.app.ui.home

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.solrivia.app.ui.common.TvOutlinedButton

/**
 * Contenu de la grille d'offres XMLTV : un bouton à cocher par offre de [lines].
 *
 * Une offre est affichée cochée quand sa clé figure dans [ticked]. Un clic bascule
 * l'offre : une offre cochée est ajoutée à [unticked], une offre décochée en est
 * retirée, et le nouvel ensemble est transmis à [onUntickedChange]. Le premier
 * bouton reçoit [firstFocus].
 */
internal class PortalEpgOfferFlowContent(
        private val lines: List<Pair<String, String>>,
        private val ticked: Set<String>,
        private val onUntickedChange: (Set<String>) -> Unit,
        private val unticked: Set<String>,
        private val firstFocus: FocusRequester,
) {
    /**
     * Composables use PascalCase, which the function naming rule would otherwise flag.
     */
    @Suppress("FunctionNaming")
    @Composable
    fun FlowRowScope.Content() {
        // Only index 0 receives firstFocus, so an empty lines list leaves that requester attached
        // to no button.
        lines.forEachIndexed { i, (key, name) ->
            val checked = key in ticked
            // Bascule : décocher ajoute l'offre aux décochées, cocher l'en retire.
            val toggle = remember(onUntickedChange, checked, unticked, key) {
                {
                    // For example, with unticked {"b"}, clicking ticked key "a" passes {"a", "b"},
                    // and clicking unticked key "b" passes an empty set.
                    onUntickedChange(
                            if (checked) unticked + key
                            else unticked - key,
                        )
                }
            }
            TvOutlinedButton(
                onClick = toggle,
                modifier = if (i == 0) Modifier.focusRequester(firstFocus)
                else Modifier,
                content = {
                    PortalEpgOfferButtonLabel(on = checked, name = name)
                },
            )
        }
    }
}
