package com.solrivia.app.core

import kotlinx.serialization.json.Json

/**
 * The shared Json configuration used throughout the app. ignoreUnknownKeys tolerates extra server fields,
 * coerceInputValues maps explicit JSON nulls to the Kotlin defaults.
 */
object AppJson {
    val json: Json = Json {
        // Null properties are left out when encoding, and absent nullable fields decode as null.
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
        explicitNulls = false
        encodeDefaults = true
    }
}
