package com.solrivia.app.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Datastore transform: write `"<streamId>|<accountKey>"` under the store's
 * last-channel key.
 */
internal class SetLastChannelEdit(
    val store: PrefsStore,
    val streamId: Int,
    val accountKey: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(p: MutablePreferences) {
        // Example: streamId 42 with accountKey "main" is stored as "42|main", replacing any
        // earlier value.
        p[store.keyLastChannel] = "$streamId|$accountKey"
    }
}
