package com.solrivia.app.data.engine

/**
 * Global VOD engine preference.
 *
 * @property default A concrete engine id, or "auto".
 * @property items Per-item engine overrides, keyed by content id.
 */
data class VodEngineConfig(
    val default: String = "auto",
    val items: Map<String, String> = emptyMap(),
    /** Auto-mode outcome memory. */
    val auto: Map<String, AutoMemory> = emptyMap(),
)
