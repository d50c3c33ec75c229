/*
 * Gets the shared AppGraph from any Context; throws ClassCastException if applicationContext is
 * not App.
 */
package com.solrivia.app

import android.content.Context

val Context.appGraph: AppGraph
    get() = (applicationContext as App).graph
