package com.solrivia.app.data.cache

/**
 * Log tag private to this file, so each file keeps its own.
 */
private const val TAG = "AppCaches"
