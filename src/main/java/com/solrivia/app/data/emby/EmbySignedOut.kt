/*
 * Chooses the signed-out message. The first text points to Sign in again when a saved login allows
 * it. The second points to manual sign-in or a new activation code.
 */
package com.solrivia.app.data.emby

object EmbySignedOut {
    const val WITH_SAVED_LOGIN = "Emby signed this device out. Choose Sign in again on Home or in Settings > Accounts."
    const val WITHOUT_SAVED_LOGIN = "Emby signed this device out. Sign in to Emby again in Settings > Accounts, or ask your provider for a new activation code."

    fun message(canSignInAgain: Boolean): String =
        if (canSignInAgain) WITH_SAVED_LOGIN else WITHOUT_SAVED_LOGIN
}
