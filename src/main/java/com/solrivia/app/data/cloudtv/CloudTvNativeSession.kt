package com.solrivia.app.data.cloudtv

import com.solrivia.app.core.CredentialsRejectedException

private const val NOT_ACTIVATED =
    "This CloudTV account has not been activated yet. Ask your provider to activate it."

/**
 * Whether [e] is CloudTV refusing the request (refused login, device limit, rejected
 * credentials) rather than a transport failure.
 */
fun isCloudTvRefusal(e: Throwable): Boolean =
    e is CloudTvRefusalException
        || e is DeviceLimitException
        || e is CredentialsRejectedException

/** Throws a [CloudTvRefusalException] carrying [message] unless [ok]. */
private fun refuse(ok: Boolean, message: () -> String) {
    // The message lambda runs only on refusal, so a passing check never builds the text.
    if (!ok) throw CloudTvRefusalException(message())
}
