package com.solrivia.app.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Datastore transform: store the required-manifest JSON, or remove the
 * entry when [json] is null.
 */
internal class SetRequiredManifestJsonEdit(
    val json: String?,
    val store: PrefsStore,
) : suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(p: MutablePreferences) {
        // A null json removes the key instead of storing a value, so later reads find it absent.
        if (json == null) p.remove(store.keyRequiredManifest)
        else p[store.keyRequiredManifest] = json
    }
}
