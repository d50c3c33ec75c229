/*
 * Plain profile record; new profiles default to regular mode, unlocked, with a preset PIN.
 */
package com.solrivia.app.data.cloudtv

data class CtProfile(
    val id: String,
    val name: String,
    val mode: String = "regular",
    val locked: Boolean = false,
    val pin: String = "0000",
)
