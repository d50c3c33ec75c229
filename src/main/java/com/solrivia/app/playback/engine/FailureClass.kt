package com.solrivia.app.playback.engine

/** What a failure says about the current engine's ability to play this stream. */
enum class FailureClass {
    UNPLAYABLE,

    SUSPECT,

    HTTP,

    NETWORK,

    OTHER,
}
