package com.solrivia.app.data.catalog.db

/** The wall clock, as a function. */
private object CurrentTimeMillis : () -> Long {
    /**
     * Milliseconds since the Unix epoch; the value can jump if the system clock is changed.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
