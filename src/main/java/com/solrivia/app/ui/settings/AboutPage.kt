package com.solrivia.app.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.solrivia.app.BuildConfig
import com.solrivia.app.R
import com.solrivia.app.data.portal.PortalBranding
import com.solrivia.app.ui.common.TvButton
import com.solrivia.app.ui.common.TvOutlinedButton

/**
 * Settings › About: the app (or provider brand) and version, the provider's support address,
 * and the update check with its install button once an update is found.
 */
@Composable
fun AboutPage(model: SettingsViewModel, brand: PortalBranding?) {
    val name = brand?.name?.takeIf { it.isNotBlank() } ?: stringResource(R.string.app_name)
    SectionHeader(name, "Version ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
    brand?.supportUrl?.takeIf { it.isNotBlank() }?.let { SettingRow("Support", it) }
    SettingRow("Updates", model.updateStatus) {
        TvOutlinedButton(onClick = { model.checkUpdates() }, enabled = !model.busy) { Text("Check for updates") }
        if (model.availableUpdate != null) {
            TvButton(onClick = { model.install() }, enabled = !model.busy) { Text("Install") }
        }
    }
}
