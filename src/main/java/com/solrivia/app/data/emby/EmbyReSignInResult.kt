/*
 * Each outcome is a member of a sealed interface, so a when expression over it must cover every
 * case. Ten are stateless singletons and two carry a Long.
 */
package com.solrivia.app.data.emby

/** Outcome of an Emby re-sign-in attempt. */
sealed interface EmbyReSignInResult {
    data object Ok : EmbyReSignInResult
    data object AlreadySignedIn : EmbyReSignInResult
    data object SavedLoginUnavailable : EmbyReSignInResult
    data object Unreachable : EmbyReSignInResult
    data object CertificateFailed : EmbyReSignInResult
    data object Superseded : EmbyReSignInResult
    data object NoSavedPassword : EmbyReSignInResult
    data object WrongUser : EmbyReSignInResult
    data object NotSignedIn : EmbyReSignInResult
    data object ServerError : EmbyReSignInResult
    /**
     * Blocked and Refused are data classes, so equality compares untilMs: two results with
     * different values are not equal.
     */
    data class Blocked(val untilMs: Long) : EmbyReSignInResult
    data class Refused(val untilMs: Long) : EmbyReSignInResult
}
