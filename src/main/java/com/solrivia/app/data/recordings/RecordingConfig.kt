package com.solrivia.app.data.recordings

/**
 * The saved recording settings as the recorder reads them: where recordings go ([mode], with
 * [smb] for an SMB share) and how many minutes a timed recording runs past the programme's end.
 * The default is storage off, until the saved value is read.
 */
data class RecordingConfig(
    val mode: StorageMode = StorageMode.OFF,
    val smb: SmbTarget? = null,
    val postPadMin: Int = RecordingPrefs.DEFAULT_POST_PAD_MIN,
) {
    /**
     * Whether recordings can be made: SMB mode without a usable target counts as off, as it does
     * in [RecordingManager.storageFor].
     */
    val enabled: Boolean
        get() = when (mode) {
            StorageMode.OFF -> false
            StorageMode.LOCAL -> true
            StorageMode.SMB -> smb != null
        }
}
