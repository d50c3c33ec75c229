package com.solrivia.app.ui.setup

import com.solrivia.app.data.accounts.AccountsStore
import com.solrivia.app.data.accounts.CloudTvAccount
import com.solrivia.app.data.accounts.EmbyAccount
import com.solrivia.app.data.accounts.XtreamAccount
import com.solrivia.app.data.portal.PortalBinding
import com.solrivia.app.data.portal.PortalBranding
import com.solrivia.app.data.portal.PortalStore
import com.solrivia.app.data.provider.PairBranding
import com.solrivia.app.data.provider.PairSync

/**
 * Stores the services of one pairing ([SetupViewModel.pairWith]): each Xtream line and CloudTV
 * account is added or replaced by key, and the portal's Emby takes the single Emby slot. When it
 * displaces [replacedEmby], the swap only happens while that account is still the saved one.
 * An Emby the pairing couldn't reach ([embyUnverified]) is stored all the same; its token is
 * checked when the library is opened.
 */
internal suspend fun AccountsStore.savePaired(
    xtream: List<XtreamAccount>,
    cloudTv: List<CloudTvAccount>,
    emby: EmbyAccount?,
    @Suppress("UNUSED_PARAMETER") embyUnverified: Boolean,
    replacedEmby: EmbyAccount?,
) {
    xtream.forEach { upsertXtream(it) }
    // A re-pair of the same CloudTV login keeps the profile chosen for it.
    cloudTv.forEach { upsertCloudTv(it, preserveProfile = true) }
    if (emby == null) return
    if (replacedEmby == null || !replaceEmbyIfCurrent(replacedEmby, emby)) saveEmby(emby)
}

/**
 * Writes the binding of one pairing. An add-only pairing ([expected] set) writes only while the
 * stored binding is still the one it started from, keeps the device token when the portal sent
 * none ([keepDeviceToken]) and keeps the portal's branding when the response has none.
 */
internal suspend fun PortalStore.save(
    portalBase: String,
    portalId: String,
    customerRef: String,
    deviceToken: String,
    keepDeviceToken: Boolean,
    refreshToken: String,
    ownedAccountKeys: List<String>,
    sync: PairSync?,
    branding: PairBranding?,
    previous: PortalBinding?,
    expected: PortalBinding?,
) {
    val addOnly = expected != null
    // The fingerprint covers the portal, the customer and the effective refresh token, as
    // SetupViewModel.sameBinding compares them.
    check(!addOnly || currentNow()?.fingerprint == expected!!.fingerprint) {
        "Your provider sign-in changed while adding. Go back to Home and try again."
    }
    val pairedBranding = branding.toPortalBranding(addOnly, previous)
    save(
        PortalBinding(
            portalId = portalId,
            portalBase = portalBase,
            deviceToken = if (keepDeviceToken) previous?.deviceToken.orEmpty() else deviceToken,
            customerRef = customerRef,
            syncBase = httpsOnlyOrEmpty(sync?.syncBase ?: ""),
            branding = pairedBranding,
            ownedAccountKeys = ownedAccountKeys,
            refreshToken = refreshToken,
        ),
    )
}

/**
 * The branding a pairing stores. Text fields are truncated (name 64, accent 9, splash 160
 * characters) and non-https URLs become empty; an add-only pairing whose response has no
 * branding keeps [previous]'s.
 */
internal fun PairBranding?.toPortalBranding(addOnly: Boolean, previous: PortalBinding?): PortalBranding? =
    this
        ?.let {
            PortalBranding(
                name = it.name.take(64),
                logoUrl = httpsOnlyOrEmpty(it.logoUrl),
                accentColorHex = it.accentColorHex.take(9),
                splashText = it.splashText.take(160),
                supportUrl = httpsOnlyOrEmpty(it.supportUrl),
            )
        }
        ?.takeIf { !(addOnly && !it.hasAny && it.supportUrl.isBlank()) }
        ?: (if (addOnly) previous?.branding else null)
