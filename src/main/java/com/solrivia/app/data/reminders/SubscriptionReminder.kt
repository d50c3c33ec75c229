package com.solrivia.app.data.reminders

/**
 * One "your subscription is about to expire" notice for a linked account.
 *
 * Carries the `localDay` the reminder was built on, so callers can show the same account at most
 * once per calendar day.
 */
data class SubscriptionReminder(
    val accountKey: String,
    val accountName: String,
    val expiresAtMs: Long,
    val daysLeft: Int,
    val localDay: String,
)
