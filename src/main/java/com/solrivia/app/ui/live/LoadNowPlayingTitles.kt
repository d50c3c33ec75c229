/*
 * Gets now-playing titles for the given streams at the current system time.
 */
package com.solrivia.app.ui.live

import com.solrivia.app.data.live.LiveSource

suspend fun loadNowPlayingTitles(source: LiveSource, streamIds: List<Int>) = source.nowPlayingTitles(streamIds, System.currentTimeMillis())
