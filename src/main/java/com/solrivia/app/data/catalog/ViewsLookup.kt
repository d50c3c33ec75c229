/*
 * Returns the Emby client's views with no error wrapping; viewsResult adds that.
 */
package com.solrivia.app.data.catalog

import com.solrivia.app.data.emby.EmbyItem

internal suspend fun SourcesRegistry.viewsLookup(): List<EmbyItem> = emby.views()
