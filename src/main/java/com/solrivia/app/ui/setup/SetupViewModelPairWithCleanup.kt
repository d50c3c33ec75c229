package com.solrivia.app.ui.setup

import com.solrivia.app.data.accounts.CloudTvAccount
import com.solrivia.app.data.accounts.EmbyAccount
import com.solrivia.app.data.accounts.XtreamAccount
import com.solrivia.app.data.accounts.key
import com.solrivia.app.data.portal.PortalBinding
import com.solrivia.app.data.portal.PortalBranding
import com.solrivia.app.data.provider.PairBranding
import com.solrivia.app.data.provider.PairSync
import kotlin.jvm.internal.Ref

/**
 * Persists a paired bundle and prunes portal-owned accounts the pair no longer
 * supplies (other than the single portal-owned Emby).
 */
private suspend fun SetupViewModel.pairWithCleanup(
        base: String,
        xtreamAccounts: List<XtreamAccount>,
        cloudTvAccounts: List<CloudTvAccount>,
        embyAccount: EmbyAccount?,
        newPortalId: String,
        keepPriorSync: Boolean,
        prior: PortalBinding?,
        newDeviceToken: String,
        newCustomerRef: String,
        sync: PairSync?,
        branding: PairBranding?,
        addOnly: Boolean,
        ownedKeys: List<String>,
        newRefreshToken: String,
        embyKeyBefore: String?,
        embyBefore: EmbyAccount?,
        embyChanged: Boolean,
        embyReplacementUnverified: Ref.BooleanRef,
        newKeys: Set<String>,
    ) {
        graph.accounts.saveProviderBase(base)
        xtreamAccounts.forEach { graph.accounts.upsertXtream(it) }
        cloudTvAccounts.forEach { graph.saveCloudTvAccount(it) }
        embyAccount?.let {
            graph.accounts.saveEmby(it)
            // Accept the pending replacement token only after the account is stored
            // and the shared flag says so.
            if (embyReplacementUnverified.element) {
                graph.emby.acceptReplacementToken()
            }
        }

        val portal = graph.portal
        // keepPriorSync requires prior to be non-null, or the `!!` throws here and below.
        val sanitizedSync =
            if (keepPriorSync) prior!!.syncBase else httpsOnlyOrEmpty(sync?.syncBase ?: "")
        // In add-only mode, missing or empty branding keeps whatever branding
        // this portal already had.
        val effectiveBranding = branding.toPortalBranding(addOnly, prior)

        // The refresh token is always the new one, even when keepPriorSync reuses the prior device
        // token, customer ref and sync base.
        portal.save(
            PortalBinding(
                portalId = newPortalId,
                portalBase = base,
                deviceToken = if (keepPriorSync) prior!!.deviceToken else newDeviceToken,
                customerRef = if (keepPriorSync) prior!!.customerRef else newCustomerRef,
                syncBase = if (keepPriorSync) prior!!.syncBase else sanitizedSync,
                branding = effectiveBranding,
                ownedAccountKeys = ownedKeys,
                refreshToken = newRefreshToken,
            )
        )

        // Replace mode: purge any previously portal-owned account (other than
        // Emby, which is handled separately below) that the new bundle dropped.
        prior?.ownedAccountKeys?.let { previous ->
            if (!addOnly) {
                for (key in previous) {
                    // Emby keys are skipped here because the Emby block below handles them. Any
                    // key the new bundle still supplies is kept.
                    if (!PortalBinding.isEmbyKey(key) && key !in newKeys) {
                        graph.purgePortalOwnedAccount(key)
                    }
                }
            }
        }

        // Prune the portal-owned Emby when the new bundle drops the one this
        // portal previously provisioned.
        val previousEmby = prior?.ownedAccountKeys?.firstOrNull { PortalBinding.isEmbyKey(it) }
        // Uses the key of the Emby stored before this pair, so the old server's VOD override is
        // dropped. Does nothing if there was none.
        suspend fun forgetEmbyVod() {
            embyBefore
                ?.key
                ?.let { graph.engineOverrides.forgetVod(it) }
        }
        if (embyAccount != null) {
            // Favorites and the VOD override belong to the previous Emby, so they are dropped only
            // when the account actually changed.
            if (embyChanged) {
                graph.favorites.removeEmbyTitles()
                forgetEmbyVod()
            }
        } else if (!addOnly && previousEmby != null && embyKeyBefore == previousEmby) {
            // The stored Emby is cleared only when it is still the one this portal provisioned
            // (embyKeyBefore matches the owned key), so an Emby added some other way survives.
            // Add-only mode never clears it.
            graph.accounts.saveEmby(null)
            graph.favorites.removeEmbyTitles()
            forgetEmbyVod()
        }
    }
