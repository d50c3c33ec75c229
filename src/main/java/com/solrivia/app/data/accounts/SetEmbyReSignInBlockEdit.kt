package com.solrivia.app.data.accounts

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref

/**
 * Stamps a re-sign-in block time only if the stored Emby account still matches expected.
 */
internal class SetEmbyReSignInBlockEdit(
    private val wrote: Ref.BooleanRef,
    private val store: AccountsStore,
    private val expected: EmbyAccount,
    private val reSignInBlockUntilMs: Long,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        // Reset first, so each early return reports no write.
        wrote.element = false
        // With no stored account there is nothing to stamp.
        val live = store.decodeEmby(prefs) ?: return
        // Ignore the cert fields when comparing the stored account with the expected one.
        val liveBase = live.copy(trustedCertOrigin = expected.trustedCertOrigin, trustedCertPin = expected.trustedCertPin)
        // Cert fields are not compared, and cert changes made since expected was read are kept.
        if (liveBase != expected) return
        // Keep the live account as stored, only stamp the block.
        prefs[store.keyEmby] = store.json.encodeToString(
            EmbyAccount.serializer(),
            live.copy(reSignInBlockedUntilMs = reSignInBlockUntilMs),
        )
        wrote.element = true
    }
}
