/*
 * Wraps a RecordingMeta as the other DvrRow variant, alongside DvrActive.
 */
package com.solrivia.app.ui.recordings

import com.solrivia.app.data.recordings.RecordingMeta

internal data class DvrItem(val meta: RecordingMeta) : DvrRow
