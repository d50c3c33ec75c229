package com.solrivia.app.data.emby

/** How Emby serves a stream; [wire] is the PlayMethod name the playback reports send. */
enum class EmbyPlayMethod(val wire: String) {
    DIRECT_PLAY("DirectPlay"),
    DIRECT_STREAM("DirectStream"),
    TRANSCODE("Transcode"),
}
