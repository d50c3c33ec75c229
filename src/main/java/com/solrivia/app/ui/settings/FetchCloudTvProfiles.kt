package com.solrivia.app.ui.settings

import com.solrivia.app.data.accounts.CloudTvAccount
import com.solrivia.app.data.cloudtv.CtProfile

/** Loads the profiles of the given account through the favorites sync. */
suspend fun SettingsViewModel.fetchCloudTvProfiles(account: CloudTvAccount): List<CtProfile> =
    graph.cloudTvFavoritesSync.profiles(account.key)
