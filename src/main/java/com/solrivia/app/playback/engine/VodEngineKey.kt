/*
 * Value key for a VOD engine; equality compares all three fields.
 */
package com.solrivia.app.playback.engine

data class VodEngineKey(
    val scope: String,
    val item: String,
    val group: String? = null,
)
