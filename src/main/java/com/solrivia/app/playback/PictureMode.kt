package com.solrivia.app.playback

/** How the frame maps onto the screen. */
enum class PictureMode(val key: String, val label: String) {
    FIT("fit", "Fit"),
    ZOOM("zoom", "Zoom / crop"),
    STRETCH("stretch", "Stretch");

    companion object {
        /**
         * A null or unmatched key gives null, leaving the default to the caller.
         */
        fun fromKey(key: String?): PictureMode? = entries.firstOrNull { it.key == key }
    }
}
