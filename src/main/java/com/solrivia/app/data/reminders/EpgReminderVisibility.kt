/*
 * Tracks app foreground state; a broadcast received before any explicit setting marks it
 * background without overriding a value already set.
 */
package com.solrivia.app.data.reminders

import java.util.concurrent.atomic.AtomicReference

class EpgReminderVisibility {
    private val foreground = AtomicReference<Boolean?>(null)

    fun setForeground(value: Boolean) {
        foreground.set(value)
    }

    fun receivedBroadcast() {
        foreground.compareAndSet(null, false)
    }

    val canNotifyInBackground: Boolean
        get() = foreground.get() == false
}
