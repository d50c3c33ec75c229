/*
 * Row label for the certificate trust action: the text depends only on whether an EmbyCertTrust
 * value is present, not on what it contains.
 */
package com.solrivia.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.solrivia.app.data.emby.EmbyCertTrust

internal class TrustCertLabel(
    private val trust: EmbyCertTrust?
) {
    @Composable
    operator fun invoke(
        scope: RowScope
    ) {
        Text(if (trust != null) "Stop trusting" else "Trust certificate\u2026")
    }
}
