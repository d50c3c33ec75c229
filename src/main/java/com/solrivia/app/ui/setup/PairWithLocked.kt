/*
 * Finishes a pairing by taking the shared portalChanges mutex, re-checking the portal binding for
 * add-only pairings, and then handing every argument unchanged to pairWithCommit. Holding the lock
 * across both the check and the commit means no other portal change can land between them.
 * embyReplacementUnverified is a mutable holder, so any write pairWithCommit makes to it is
 * visible to the caller afterwards.
 */
package com.solrivia.app.ui.setup

import com.solrivia.app.data.accounts.CloudTvAccount
import com.solrivia.app.data.accounts.EmbyAccount
import com.solrivia.app.data.accounts.XtreamAccount
import com.solrivia.app.data.portal.PortalBinding
import com.solrivia.app.data.provider.PairBranding
import com.solrivia.app.data.provider.PairSync
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

// Commits the pairing while holding the [portalChanges] lock. The writes run NonCancellable
// so they are not interrupted midway.
internal suspend fun SetupViewModel.pairWithLocked(
    addOnly: Boolean,
    expected: PortalBinding?,
    base: String,
    xtreamAccounts: List<XtreamAccount>,
    cloudTvAccounts: List<CloudTvAccount>,
    embyAccount: EmbyAccount?,
    newPortalId: String?,
    keepPriorSync: Boolean,
    prior: PortalBinding?,
    newDeviceToken: String?,
    newCustomerRef: String?,
    sync: PairSync,
    branding: PairBranding,
    ownedKeys: List<String>,
    newRefreshToken: String?,
    embyKeyBefore: String?,
    embyBefore: EmbyAccount?,
    embyChanged: Boolean,
    embyReplacementUnverified: Ref.BooleanRef,
    newKeys: Set<String>,
) {
    // Serialized with other portal changes.
    graph.portalChanges.withLock {
        // Re-check the binding under the lock: an add-only pairing fails if the portal binding changed meanwhile.
        if (addOnly && graph.portal.currentNow()?.let { sameBinding(it, expected!!) } != true) {
            // Reached for add-only when the current binding is missing (let yields null, which is
            // not true) or differs from expected. The thrown IllegalStateException leaves
            // withLock, which releases the lock, and nothing is committed. Add-only callers need a
            // non-null expected, since !! throws once a binding exists.
            error("Your provider sign-in changed while adding. Go back to Home and try again.")
        }
        // Cancellation can still end the wait for the lock or the check above, but once the commit
        // starts, cancelling the caller does not stop it.
        withContext(NonCancellable) {
            pairWithCommit(
                s = this@pairWithLocked, base = base,
                xtreamAccounts = xtreamAccounts, cloudTvAccounts = cloudTvAccounts,
                embyAccount = embyAccount, newPortalId = newPortalId,
                keepPriorSync = keepPriorSync, prior = prior,
                newDeviceToken = newDeviceToken, newCustomerRef = newCustomerRef,
                sync = sync, branding = branding, addOnly = addOnly, ownedKeys = ownedKeys,
                newRefreshToken = newRefreshToken, embyKeyBefore = embyKeyBefore,
                embyBefore = embyBefore, embyChanged = embyChanged,
                embyReplacementUnverified = embyReplacementUnverified, newKeys = newKeys,
            )
        }
    }
}
