@file:JvmName("SubscriptionReminderKt")

package com.solrivia.app.data.reminders

import com.solrivia.app.data.accounts.XtreamAccount
import com.solrivia.app.data.xtream.XtUserInfo
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException

/** Local `YYYY-MM-DD` day label for [nowMs]. */
fun reminderDay(nowMs: Long): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date(nowMs))

/**
 * Scan every linked account for an expiring subscription.
 *
 * A reminder is returned only when ALL of these hold:
 *  - `wasShown(key, reminderDay(now()))` is false — the account was not already reminded today,
 *  - the account's server authenticated (`auth == 1`),
 *  - the subscription expires within the next 5 days, and
 *  - `wasShown(key, reminder.localDay)` is false.
 *
 * [fetch] loads the connection block for an account; [wasShown] consults durable storage; [now]
 * is injected so tests are deterministic.
 */
suspend fun scanSubscriptionReminders(
    accounts: List<XtreamAccount>,
    fetch: suspend (XtreamAccount) -> XtUserInfo,
    wasShown: suspend (accountKey: String, localDay: String) -> Boolean,
    now: () -> Long = { System.currentTimeMillis() },
): List<SubscriptionReminder> {
    val out = ArrayList<SubscriptionReminder>()
    for (account in accounts) {
        try {
            // Cheap short-circuit: if we already warned this account today (before paying for the
            // connection fetch), move on.
            if (wasShown(account.key, reminderDay(now()))) continue
            val info = fetch(account)
            val reminder = subscriptionReminder(account, info, now()) ?: continue
            // now() is read again after the fetch, so the day can roll past midnight. This recheck
            // uses the day the reminder actually carries.
            if (wasShown(account.key, reminder.localDay)) continue
            out.add(reminder)
        } catch (c: CancellationException) {
            // CancellationException is itself an Exception, so this catch must come before the
            // general one.
            throw c // never swallow cancellation
        } catch (_: Exception) {
            // One failing account must not block the other accounts.
        }
    }
    return out
}

/**
 * Pure build of a reminder for one account given its connection block.
 *
 * Surfaces an expiry that falls **within the next 5 days**; an already-lapsed or unlimited
 * (`expDate <= 0`) account, a failed auth or a negative [nowMs] returns null.
 * `daysLeft` is the ceiling of the fractional days left, so anything within the last 24h reads 1.
 */
fun subscriptionReminder(account: XtreamAccount, info: XtUserInfo, nowMs: Long): SubscriptionReminder? {
    if (info.auth != 1 || nowMs < 0L) return null
    // nowMs is non-negative here, so integer division floors to whole seconds to match expDate.
    val nowSec = nowMs / 1000L
    if (info.expDate <= nowSec) return null                  // unlimited (0) or already past
    // The window is 432_000 seconds. An expiry exactly at nowSec + 432_000 is still included.
    if (info.expDate > nowSec + REMINDER_WINDOW_SECONDS) return null  // expires after the window
    val diffMs = info.expDate * 1000L - nowMs
    if (diffMs <= 0L) return null
    // daysLeft rounds up. A diffMs of 1 ms or exactly 86_400_000 gives 1, and 86_400_001 gives 2.
    return SubscriptionReminder(
        accountKey = account.key,
        accountName = account.displayName,
        expiresAtMs = info.expDate * 1000L,
        daysLeft = ((diffMs + 86_399_999L) / 86_400_000L).toInt(),   // ceil days
        localDay = reminderDay(nowMs),
    )
}

/** Reminder on only within this window before expiry. */
private const val REMINDER_WINDOW_SECONDS = 5 * 24 * 60 * 60L

/**
 * Incremental reconciliation for a live (auto-refreshing) reminder set — pure, so it is unit-testable.
 *
 *  - Pending accounts are kept, in their order, only when a [fresh] entry for them exists, and are
 *    replaced by that fresh entry.
 *  - Accounts that only reminded fresh (newly expiring) are appended.
 *  - Acknowledged reminders ([isAcknowledged]) are filtered out.
 */
fun reconcileSubscriptionReminders(
    pending: List<SubscriptionReminder>,
    fresh: List<SubscriptionReminder>,
    isAcknowledged: (SubscriptionReminder) -> Boolean = { false },
): List<SubscriptionReminder> {
    val freshByKey = fresh.associateBy { it.accountKey }
    val pendingKeys = pending.map { it.accountKey }.toSet()
    // Pending order comes first, then fresh-only entries in fresh order. When fresh repeats a key,
    // associateBy keeps the last one.
    val reconciled = pending.mapNotNull { freshByKey[it.accountKey] } +
        fresh.filter { it.accountKey !in pendingKeys }
    // The acknowledgement check runs after merging, so it sees the replaced fresh entries.
    return reconciled.filterNot(isAcknowledged)
}
