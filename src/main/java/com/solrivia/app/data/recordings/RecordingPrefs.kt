/*
 * Keeps recording settings (storage mode, SMB connection fields and post-padding minutes) in a
 * Preferences DataStore and exposes them as flows. Reads go through form, which turns raw
 * preferences into a Form and falls back to OFF, empty strings or the default pad for absent keys
 * or unknown mode names. config derives a RecordingConfig from each Form. Each setter writes one
 * key in its own edit.
 */
package com.solrivia.app.data.recordings

import android.content.Context
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import androidx.datastore.preferences.preferencesDataStore

/**
 * A top-level delegate, so every RecordingPrefs instance shares one DataStore for the "recordings"
 * file.
 */
private val Context.recordingsDataStore by preferencesDataStore(
    name = "recordings",
    // A corrupt file is replaced with empty preferences.
    corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() },
)

/**
 * Persisted recording storage + scheduling settings.
 *
 * The SMB password is stored **in plaintext** DataStore.
 */
class RecordingPrefs(private val context: Context) {

    /** Everything the Settings form edits, in one snapshot. */
    data class Form(
        val mode: StorageMode,
        val host: String,
        val share: String,
        val folder: String,
        val username: String,
        val password: String,
        val postPadMin: Int,
    ) {
        /**
         * Only the connection fields pass through SmbTarget.fromForm; mode and pad are copied
         * unchanged.
         */
        fun toConfig() = RecordingConfig(
            mode,
            SmbTarget.fromForm(host, share, folder, username, password),
            postPadMin,
        )
    }

    // These names are the stored keys, so renaming one makes previously saved values read back as
    // defaults.
    private val keyMode = stringPreferencesKey("mode")
    private val keyHost = stringPreferencesKey("smb_host")
    private val keyShare = stringPreferencesKey("smb_share")
    private val keyFolder = stringPreferencesKey("smb_folder")
    private val keyUser = stringPreferencesKey("smb_user")
    private val keyPass = stringPreferencesKey("smb_pass")
    private val keyPostPad = intPreferencesKey("post_pad_min")

    /** Full form, for the Settings screen. */
    val form: Flow<Form> = context.recordingsDataStore.data.map { p ->
        Form(
            mode = p[keyMode]?.runCatching { StorageMode.valueOf(this) }?.getOrNull()
                ?: StorageMode.OFF,
            host = p[keyHost].orEmpty(),
            share = p[keyShare].orEmpty(),
            folder = p[keyFolder].orEmpty(),
            username = p[keyUser].orEmpty(),
            password = p[keyPass].orEmpty(),
            postPadMin = p[keyPostPad] ?: DEFAULT_POST_PAD_MIN,
        )
    }

    /** A fully-derived [RecordingConfig] (mode + SMB target + pad). */
    val config: Flow<RecordingConfig> = form.map { it.toConfig() }

    // first() returns one current snapshot rather than following later changes.
    suspend fun formNow(): Form = form.first()
    suspend fun configNow(): RecordingConfig = config.first()

    // The enum name is stored, and form parses it back with valueOf, so renaming a StorageMode
    // constant resets saved mode to OFF.
    suspend fun setMode(mode: StorageMode) =
        context.recordingsDataStore.edit { it[keyMode] = mode.name }

    // Trimmed before saving, so " nas " is stored as "nas".
    suspend fun setHost(v: String) = edit(keyHost, v.trim())
    suspend fun setShare(v: String) = edit(keyShare, v.trim())
    suspend fun setFolder(v: String) = edit(keyFolder, v.trim())
    suspend fun setUsername(v: String) = edit(keyUser, v.trim())
    // Saved as typed, so leading or trailing spaces stay part of the password.
    suspend fun setPassword(v: String) = edit(keyPass, v)
    // Clamped to 0..30, so 45 is saved as 30 and -5 as 0.
    suspend fun setPostPadMin(v: Int) =
        context.recordingsDataStore.edit { it[keyPostPad] = v.coerceIn(0, 30) }

    // Every call is a separate transaction, so setting several fields emits several intermediate
    // Forms.
    private suspend fun edit(key: Preferences.Key<String>, value: String) {
        context.recordingsDataStore.edit { it[key] = value }
    }

    companion object {
        const val DEFAULT_POST_PAD_MIN = 2
    }
}
