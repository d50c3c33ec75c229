/*
 * Returns the opposite of the given flag, as a suspend function.
 */
package com.solrivia.app.ui.live

suspend fun negate(v: Boolean) = !v
