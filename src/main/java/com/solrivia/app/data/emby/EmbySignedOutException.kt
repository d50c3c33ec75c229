/*
 * Signals a sign-out, carrying whether re-sign-in is possible and the matching message.
 */
package com.solrivia.app.data.emby

class EmbySignedOutException(
    val canSignInAgain: Boolean,
    cause: Throwable? = null
) : IllegalStateException(EmbySignedOut.message(canSignInAgain), cause)
