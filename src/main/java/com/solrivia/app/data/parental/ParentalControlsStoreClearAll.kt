/*
 * Empties the given preferences, removing every stored key at once.
 */
package com.solrivia.app.data.parental

import androidx.datastore.preferences.core.MutablePreferences

internal fun clearAllPreferences(preferences: MutablePreferences) {
    preferences.clear()
}
