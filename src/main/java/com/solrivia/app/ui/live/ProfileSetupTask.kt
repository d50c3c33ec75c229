package com.solrivia.app.ui.live

import com.solrivia.app.data.cloudtv.CloudTvFavoritesSync

/** Loads the cloud account's name and ensures a profile is bound, surfacing the profile picker
 *  when one must be chosen. No-op when the account is not a cloud account. */
internal class ProfileSetupTask(private val model: LivePlayerViewModel) {
    suspend fun run() {
        // Return before touching the name or profile when no cloud account matches accountKey.
        val acct = model.graph.accounts.findCloudTv(model.accountKey) ?: return
        model.profileAccountName = acct.displayName
        val check = model.graph.cloudTvFavoritesSync.ensureProfile(model.accountKey)
        // Other check results leave the picker untouched.
        if (check is CloudTvFavoritesSync.ProfileCheck.NeedsPick) {
            model.profilePick = check.profiles
        }
    }
}
