/*
 * Immutable sign-in status value; the no-argument default has both flags false and blockedUntilMs
 * set to zero.
 */
package com.solrivia.app.data.emby

data class EmbyAuthState(
    val signedOut: Boolean = false,
    val canSignInAgain: Boolean = false,
    val blockedUntilMs: Long = 0L,
)
