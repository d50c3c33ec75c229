package com.solrivia.app.data.speedtest

/** The kind of request that produced a result. */
enum class SpeedKind {
    /** This device's own internet connection. */
    INTERNET,

    /** A live HLS stream. */
    HLS,

    /** A progressive (non-HLS) stream. */
    PROGRESSIVE,

    /** A file from an Emby server. */
    EMBY,
}
