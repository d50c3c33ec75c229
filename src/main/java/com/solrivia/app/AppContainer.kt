package com.solrivia.app

import android.content.Context

/**
 * The application context for defaults that are built before any wiring hands one over (the
 * catalog repository's account check, for one). The application sets [instance] once at start.
 */
class AppContainer(val context: Context) {
    companion object {
        /** Reading it before the application has set it throws UninitializedPropertyAccessException. */
        lateinit var instance: AppContainer
    }
}
