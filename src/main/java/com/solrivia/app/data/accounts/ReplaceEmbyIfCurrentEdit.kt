package com.solrivia.app.data.accounts

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref

/**
 * Compare-and-swap on the stored Emby account; wrote tells the caller whether the replacement was
 * written.
 */
internal class ReplaceEmbyIfCurrentEdit(
    private val wrote: Ref.BooleanRef,
    private val store: AccountsStore,
    private val expected: EmbyAccount,
    private val updated: EmbyAccount,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        // Reset first, so every early return leaves wrote false, even when the edit block is
        // rerun.
        wrote.element = false
        val live = store.decodeEmby(prefs) ?: return
        // Ignore the cert fields when comparing the stored account with the expected one.
        val liveBase = live.copy(trustedCertOrigin = expected.trustedCertOrigin, trustedCertPin = expected.trustedCertPin)
        // Abort if: (a) any non-cert field changed, or (b) userId changed.
        if (liveBase != expected || live.userId != updated.userId) return
        // Cert trust is tied to a server, so live cert fields carry over only when the URL is
        // unchanged.
        val writeAccount = if (live.serverUrl == updated.serverUrl) {
            // Same server: updated fields + live's cert fields.
            updated.copy(trustedCertOrigin = live.trustedCertOrigin, trustedCertPin = live.trustedCertPin)
        } else {
            // A new server takes updated's cert fields as given.
            updated
        }
        // Snapshot sign-in identity before the write; bump revision only if it actually changes.
        val before = store.embyIdentity(prefs)
        prefs[store.keyEmby] = store.json.encodeToString(EmbyAccount.serializer(), writeAccount)
        if (store.embyIdentity(prefs) != before) store.bumpRevision(prefs)
        // Set only after the account and any revision bump are in prefs.
        wrote.element = true
    }
}
