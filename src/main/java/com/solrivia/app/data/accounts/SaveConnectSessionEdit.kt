/*
 * Edit lambda for preferences that stores the ConnectSession as JSON under keyConnectSession, or
 * removes that key when the session is null, so a null session leaves no entry instead of an
 * encoded null.
 */
package com.solrivia.app.data.accounts

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveConnectSessionEdit(
    private val session: ConnectSession?,
    private val store: AccountsStore,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        if (session == null) prefs.remove(store.keyConnectSession)
        else prefs[store.keyConnectSession] = store.json.encodeToString(ConnectSession.serializer(), session)
    }
}
