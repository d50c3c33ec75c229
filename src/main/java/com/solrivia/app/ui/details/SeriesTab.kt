/*
 * Lists the two tabs a series view can show: episodes and cast.
 */
package com.solrivia.app.ui.details

enum class SeriesTab { EPISODES, CAST }
