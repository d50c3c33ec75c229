package com.solrivia.app.data.emby

/**
 * A singleton clock of type () -> Long that returns System.currentTimeMillis as epoch
 * milliseconds.
 */
internal object CurrentTimeMillis : () -> Long {
    override fun invoke() = System.currentTimeMillis()
}
