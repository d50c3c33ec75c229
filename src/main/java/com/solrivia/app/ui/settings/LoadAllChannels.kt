/*
 * Calls the source's channels with null; loadHiddenNamesInto falls back to it.
 */
package com.solrivia.app.ui.settings

import com.solrivia.app.data.live.LiveSource
import com.solrivia.app.data.xtream.XtLiveStream

internal suspend fun loadAllChannels(source: LiveSource): List<XtLiveStream> = source.channels(null)
