/*
 * Fetches the channels of one category from the live source.
 */
package com.solrivia.app.ui.live

import com.solrivia.app.data.live.LiveSource

suspend fun loadPickerChannels(source: LiveSource, categoryId: String) = source.channels(categoryId)
