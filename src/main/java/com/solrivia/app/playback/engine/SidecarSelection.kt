package com.solrivia.app.playback.engine

/**
 * Default-selection policy for [SidecarSubtitle].
 *
 * A sidecar that carries an [SidecarSubtitle.id] counts as selected when
 * that id is the selected one. A sidecar with no id is never selected.
 */
internal object SidecarSelection {

    /**
     * Whether [sidecar] is the selected track, given the selected id.
     */
    fun isSelected(sidecar: SidecarSubtitle, selectId: String?): Boolean =
        sidecar.id != null && sidecar.id == selectId

    /**
     * ExoPlayer selection flags for [sidecar]: `C.SELECTION_FLAG_DEFAULT`
     * (1) when selected, otherwise 0.
     */
    fun exoFlags(sidecar: SidecarSubtitle, selectId: String?): Int =
        if (isSelected(sidecar, selectId)) 1 else 0

    /**
     * Whether an ExoPlayer text-track `formatId` belongs to the track
     * with the given id: equal to it, or ending in `:` followed by it.
     */
    fun isTrack(formatId: String?, id: String): Boolean =
        formatId == id || (formatId?.endsWith(":$id") == true)
}
