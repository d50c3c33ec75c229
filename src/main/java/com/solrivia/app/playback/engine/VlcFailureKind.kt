/*
 * Five categories of playback failure, as a plain enum without payload.
 */
package com.solrivia.app.playback.engine

enum class VlcFailureKind { OPEN, NO_VIDEO, STALL, ENDED, ERROR }
