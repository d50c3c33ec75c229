/*
 * Wall-clock callable; its reading jumps if the system clock is changed.
 */
package com.solrivia.app.data.cloudtv

/** Epoch milliseconds. */
internal object EpochMillisClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
