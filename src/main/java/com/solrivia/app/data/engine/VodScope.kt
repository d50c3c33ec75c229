package com.solrivia.app.data.engine

import kotlinx.serialization.Serializable

/**
 * A scoped engine preference.
 */
@Serializable
data class VodScope(
    /** Concrete engine id, or "auto". Null = no default configured. */
    val default: String? = null,
    /** Per-item overrides, keyed by content id. */
    val items: Map<String, String> = emptyMap(),
    /** Auto-mode outcome memory. */
    val auto: Map<String, AutoMemory> = emptyMap(),
)
