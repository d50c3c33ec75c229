package com.solrivia.app.data.parental

import androidx.datastore.preferences.core.MutablePreferences

// A null PIN removes the stored one.
internal fun ParentalControlsStore.writePin(preferences: MutablePreferences, newPin: ParentalPin?) {
    if (newPin == null) {
        preferences.remove(keyPin)
    } else {
        // Only the encoded form of the PIN is ever written under keyPin.
        preferences[keyPin] = newPin.encode()
    }
}
