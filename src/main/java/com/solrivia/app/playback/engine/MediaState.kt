package com.solrivia.app.playback.engine

/** Playback state reported by an engine for its current load.
 *
 *  - [IDLE] — nothing loaded.
 *  - [BUFFERING] — a load is on its way but not yet playable.
 *  - [READY] — the load can play.
 *  - [ENDED] — read through to the end. */
enum class MediaState { IDLE, BUFFERING, READY, ENDED }
