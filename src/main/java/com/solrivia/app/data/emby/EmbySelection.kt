package com.solrivia.app.data.emby

/** A resolved play URL plus the source / method that produced it. */
data class EmbySelection(
    val source: EmbyMediaSource,
    val method: EmbyPlayMethod,
    val url: String,
) {
    /**
     * Prints only the source id and method, so the url never appears here.
     */
    override fun toString(): String = "EmbySelection(source=${source.id}, method=$method)"
}
