/*
 * Three outcomes of posting a notification: posted, blocked or failed.
 */
package com.solrivia.app.data.reminders

enum class EpgNotificationResult {
    POSTED,
    BLOCKED,
    FAILED,
}
