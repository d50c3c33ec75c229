package com.solrivia.app.playback.engine

/** Which player implementation is in use. */
enum class EngineKind { EXO, VLC }
