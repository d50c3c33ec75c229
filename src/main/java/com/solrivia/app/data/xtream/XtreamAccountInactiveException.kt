/*
 * IllegalStateException subtype carrying a message and optional cause for inactive accounts.
 */
package com.solrivia.app.data.xtream

class XtreamAccountInactiveException(message: String, cause: Throwable? = null) :
    IllegalStateException(message, cause)
