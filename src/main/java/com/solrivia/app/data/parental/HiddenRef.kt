package com.solrivia.app.data.parental

/**
 * Addresses a hidden item. Hiding is scoped to an account key.
 */
data class HiddenRef(val kind: HiddenKind, val accountKey: String, val id: String)
