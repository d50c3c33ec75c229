/*
 * Tracks a catalog load as in progress, ready, or failed.
 */
package com.solrivia.app.ui.library

enum class XtCatalogState { LOADING, READY, FAILED }
