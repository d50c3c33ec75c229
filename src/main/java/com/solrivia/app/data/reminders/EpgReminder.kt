/*
 * Serializable reminder whose derived values decide when it should alert. The window runs from
 * LEAD_MS before start until stop, and canNotify also requires that it is not yet notified, has
 * fewer than MAX_DELIVERY_ATTEMPTS attempts, and is RETRY_MS past the last attempt.
 */
package com.solrivia.app.data.reminders

import kotlinx.serialization.Serializable
import java.security.MessageDigest

@Serializable
data class EpgReminder(
    val accountKey: String,
    val streamId: Int,
    val channelName: String,
    val title: String,
    val startMs: Long,
    val stopMs: Long,
    val notified: Boolean = false,
    val deliveryAttempts: Int = 0,
    val lastDeliveryAttemptMs: Long = 0L,
    val generation: String = "",
    val categoryId: String = "",
    val addedAt: Long = 0L,
) {
    // Stable hex SHA-256 of account, stream and start time.
    val id: String get() {
        // NUL separators keep the fields apart, so account "a1" with stream 2 hashes differently
        // from account "a" with stream 12.
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest("$accountKey\u0000$streamId\u0000$startMs".toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, giving 64 characters.
        return bytes.joinToString("") { byte -> "%02x".format(byte) }
    }

    val syncKey: String get() = "$accountKey|$streamId|$startMs"

    /**
     * Clamped at zero, so a start of 90000 ms alerts at 0.
     */
    val alertAtMs: Long get() = (startMs - LEAD_MS).coerceAtLeast(0L)

    /**
     * Stop is exclusive, so at nowMs equal to stopMs the reminder is no longer due.
     */
    fun isDue(nowMs: Long): Boolean = alertAtMs <= nowMs && nowMs < stopMs

    val isValid: Boolean get() = accountKey.isNotBlank() &&
        streamId > 0 &&
        startMs > 0L &&
        stopMs > startMs

    // A last attempt in the future (clock moved back) also allows a retry.
    fun canNotify(nowMs: Long): Boolean =
        isDue(nowMs) && !notified && deliveryAttempts < MAX_DELIVERY_ATTEMPTS &&
            (
                lastDeliveryAttemptMs <= 0L ||
                    lastDeliveryAttemptMs > nowMs ||
                    nowMs - lastDeliveryAttemptMs >= RETRY_MS
                )

    companion object {
        const val LEAD_MS: Long = 2L * 60L * 1000L
        const val MAX_DELIVERY_ATTEMPTS: Int = 4
        const val RETRY_MS: Long = 5L * 60L * 1000L
    }
}
