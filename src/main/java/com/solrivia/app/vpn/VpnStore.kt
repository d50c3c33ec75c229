/*
 * Persists VPN settings and per-provider logins in one preferences DataStore. Each setting is a
 * Flow that turns a missing key into a default: an empty string, or true for the per-app flag. The
 * matching *Now function reads one current snapshot. Each setter writes in its own edit
 * transaction. URLs are trimmed before saving; other strings are stored as given. A provider login
 * is kept as its name in a name set plus three keys derived from that name, so one edit updates
 * the set and the keys together.
 */
package com.solrivia.app.vpn

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

// Dedicated "vpn" preferences store; a corrupt file is replaced with empty preferences.
private val Context.vpnDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "vpn",
    corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() },
)

class VpnStore(private val context: Context) {

    private val keyListUrl       = stringPreferencesKey("list_url")
    private val keyCustomUrl     = stringPreferencesKey("custom_config_url")
    private val keyUsername      = stringPreferencesKey("username")
    private val keyPassword      = stringPreferencesKey("password")
    private val keySelected      = stringPreferencesKey("selected_server")
    private val keyPerAppOnly    = booleanPreferencesKey("per_app_only")
    private val keyLoginKeys     = stringSetPreferencesKey("login_keys")

    // Builds one key per provider and field: provider "work" with part "user" gives
    // "login:work:user".
    private fun loginKey(provider: String, part: String) = stringPreferencesKey("login:$provider:$part")

    // A missing key reads as "", so a value that was never set looks the same as one saved as
    // empty.
    val listUrl: Flow<String>          = context.vpnDataStore.data.map { it[keyListUrl] ?: "" }
    val customConfigUrl: Flow<String>  = context.vpnDataStore.data.map { it[keyCustomUrl] ?: "" }
    val username: Flow<String>         = context.vpnDataStore.data.map { it[keyUsername] ?: "" }
    val password: Flow<String>         = context.vpnDataStore.data.map { it[keyPassword] ?: "" }
    val selectedServer: Flow<String>   = context.vpnDataStore.data.map { it[keySelected] ?: "" }
    /** Whether the VPN is applied per app only; defaults to true. */
    val perAppOnly: Flow<Boolean>      = context.vpnDataStore.data.map { it[keyPerAppOnly] ?: true }

    /** All stored provider logins, keyed by provider name. */
    val logins: Flow<Map<String, VpnLogin>> = context.vpnDataStore.data.map { p ->
        (p[keyLoginKeys] ?: emptySet()).sorted().associateWith { name ->
            VpnLogin(
                label = p[loginKey(name, "label")] ?: name,
                username = p[loginKey(name, "user")] ?: "",
                password = p[loginKey(name, "pass")] ?: ""
            )
        }
    }

    // Trimming here means stored URLs never have surrounding whitespace; username, password and
    // the selected server are stored exactly as given.
    suspend fun setListUrl(v: String) = edit(keyListUrl, v.trim())
    suspend fun setCustomConfigUrl(v: String) = edit(keyCustomUrl, v.trim())
    suspend fun setUsername(v: String) = edit(keyUsername, v)
    suspend fun setPassword(v: String) = edit(keyPassword, v)
    suspend fun setSelectedServer(v: String) = edit(keySelected, v)
    // The String-only edit helper can't take a Boolean, so this writes to the store directly.
    suspend fun setPerAppOnly(v: Boolean) = context.vpnDataStore.edit { it[keyPerAppOnly] = v }

    // first() waits for the store's first emission and returns only that snapshot; later changes
    // are not seen.
    suspend fun usernameNow() = username.first()
    suspend fun passwordNow() = password.first()
    suspend fun listUrlNow() = listUrl.first()
    suspend fun customConfigUrlNow() = customConfigUrl.first()
    suspend fun perAppOnlyNow() = perAppOnly.first()

    // Reads the whole login map and picks one entry; the result is null if the provider was never
    // saved or has been forgotten.
    suspend fun loginFor(provider: String) = logins.first()[provider]

    suspend fun setLogin(provider: String, login: VpnLogin) {
        // Saving a provider that already exists overwrites its three values, and the name set does
        // not change.
        context.vpnDataStore.edit { p ->
            p[keyLoginKeys] = (p[keyLoginKeys] ?: emptySet()) + provider
            p[loginKey(provider, "label")] = login.label
            p[loginKey(provider, "user")] = login.username
            p[loginKey(provider, "pass")] = login.password
        }
    }

    // Forgetting a provider that was never stored leaves the set as it is and removes nothing.
    suspend fun forgetLogin(provider: String) {
        context.vpnDataStore.edit { p ->
            p[keyLoginKeys] = (p[keyLoginKeys] ?: emptySet()) - provider
            p.remove(loginKey(provider, "label"))
            p.remove(loginKey(provider, "user"))
            p.remove(loginKey(provider, "pass"))
        }
    }

    // Used by the String setters; each call is its own transaction.
    private suspend fun edit(key: Preferences.Key<String>, value: String) {
        context.vpnDataStore.edit { it[key] = value }
    }
}
