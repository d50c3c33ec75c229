/*
 * Edit lambda that writes the provider base URL under keyProviderBase as given, or removes that
 * key entirely when url is null.
 */
package com.solrivia.app.data.accounts

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveProviderBaseEdit(
    private val url: String?,
    private val store: AccountsStore,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        if (url == null) prefs.remove(store.keyProviderBase)
        else prefs[store.keyProviderBase] = url
    }
}
