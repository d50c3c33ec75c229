package com.solrivia.app.data.reminders

/**
 * Delivery outcome of one notification: posted, blocked or failed.
 */
internal enum class EpgNotificationResult {
    POSTED,
    BLOCKED,
    FAILED,
}
