/*
 * Handles the provider revoking this device. When the current portal binding matches the one asked
 * about, it stops recordings on the accounts that binding owns, removes those accounts, clears the
 * binding and its additions, and shows a notice on the home screen. It returns false, changing
 * nothing, when there is no binding or the fingerprints differ.
 */
package com.solrivia.app

import com.solrivia.app.data.accounts.key
import com.solrivia.app.data.diag.DiagLog
import com.solrivia.app.data.portal.PortalBinding
import kotlinx.coroutines.CoroutineScope

internal suspend fun AppGraph.checkRevokedPortal(
    asked: PortalBinding,
    scope: CoroutineScope,
): Boolean {
    val binding = portal.currentNow() ?: return false
    if (binding.fingerprint != asked.fingerprint) return false
    stopOwnedRecordings(binding, scope)
    binding.ownedAccountKeys.forEach { key ->
        if (PortalBinding.isEmbyKey(key)) {
            val emby = accounts.currentEmby()
            // Only clears Emby when the signed-in user maps to this owned key, so any other Emby
            // login is kept.
            if (emby != null && PortalBinding.embyKey(emby.userId) == key) {
                accounts.saveEmby(null)
                favorites.removeEmbyTitles()
                engineOverrides.forgetVod(emby.key)
            }
        } else {
            purgePortalOwnedAccount(key)
        }
    }
    stopOwnedRecordings(binding, scope)
    portal.clear()
    synchronized(portalAdditionsLock) {
        portalCheckGeneration.incrementAndGet()
        portalAdditions.value = null
    }
    // Retaining an empty set drops every portal-synced extra EPG source, and the bump runs only
    // when this reports true.
    if (extraEpgStore.retainPortalSync(emptySet())) bumpExtraEpg()
    homeNotice.value = if (binding.ownedAccountKeys.isEmpty()) {
        "Your provider removed this device. Sync and updates from your provider are off."
    } else {
        "Your provider removed this device, and the services it set up were taken off. " +
            "Enter a new code from your provider to get them back."
    }
    // Logging failures are swallowed because all state is already cleared and the call must still
    // return true.
    runCatching {
        DiagLog.i(
            "PortalAdditions",
            "device revoked by the provider: ${binding.ownedAccountKeys.size} owned accounts removed",
        )
    }
    return true
}

private suspend fun AppGraph.stopOwnedRecordings(
    binding: PortalBinding,
    scope: CoroutineScope,
) {
    recorder.active.value
        .filter { it.request.accountKey in binding.ownedAccountKeys }
        .forEach {
            // Each stop is wrapped on its own, so one failure does not skip the remaining
            // recordings.
            runCatching {
                dvrScheduler.stopRecording(it.id)
            }
        }
}
