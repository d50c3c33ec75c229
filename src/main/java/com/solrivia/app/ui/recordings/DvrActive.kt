/*
 * Wraps a RecordingManager.Active value as one variant of the sealed DvrRow.
 */
package com.solrivia.app.ui.recordings

import com.solrivia.app.data.recordings.RecordingManager

internal data class DvrActive(val active: RecordingManager.Active) : DvrRow
