package com.solrivia.app.core

import kotlin.coroutines.cancellation.CancellationException

/**
 * The result of an operation that may fail: [Ok] with its value, or [Err] with a message fit to
 * show and the [Err.cause] behind it, so callers can walk the cause chain.
 */
sealed class Outcome<out T> {
    data class Ok<out T>(val value: T) : Outcome<T>()

    data class Err(val message: String, val cause: Throwable? = null) : Outcome<Nothing>()
}

/** The value of an [Outcome.Ok], or null for an [Outcome.Err]. */
fun <T> Outcome<T>.getOrNull(): T? = (this as? Outcome.Ok)?.value

/**
 * Runs [block] and captures a thrown exception as [Outcome.Err]. Cancellation is rethrown, so a
 * cancelled coroutine stays cancelled. Inline, so [block] may suspend where the caller can.
 */
inline fun <T> outcomeOf(block: () -> T): Outcome<T> =
    try {
        Outcome.Ok(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Outcome.Err(e.message ?: e.javaClass.simpleName, e)
    }
