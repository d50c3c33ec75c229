/*
 * Tells LIVE playback apart from VOD playback for a PlaybackItem's kind.
 */
package com.solrivia.app.data.catalog

enum class PlaybackKind { LIVE, VOD }
