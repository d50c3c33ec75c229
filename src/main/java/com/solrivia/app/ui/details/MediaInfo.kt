package com.solrivia.app.ui.details

import com.solrivia.app.data.emby.EmbyItem
import com.solrivia.app.data.emby.EmbyMediaStream
import com.solrivia.app.data.xtream.XtStreamInfo

/**
 * Video and audio facets of an item. Emby media streams and Xtream
 * stream info both fold into this common struct.
 */
internal data class MediaInfo(
    val width: Int? = null,
    val height: Int? = null,
    val videoCodec: String? = null,
    val audioCodec: String? = null,
    val audioChannels: Int? = null,
    val audioLayout: String? = null,
    val audioLanguage: String? = null,
) {
    companion object {
        /** Uses the first media source that has streams, otherwise the item's own streams. */
        fun fromEmbyItem(item: EmbyItem): MediaInfo {
            // With no sources, or only sources without streams, the item's own streams are used.
            // These may be empty, which gives an all-null result.
            val streams = item.mediaSources
                .firstOrNull { it.mediaStreams.isNotEmpty() }
                ?.mediaStreams
                ?: item.mediaStreams
            return fromEmby(streams)
        }

        fun fromEmby(streams: List<EmbyMediaStream>): MediaInfo {
            // Picks the tallest video stream. A missing height counts as 0, and ties keep the
            // earliest stream, so with no heights the first video stream wins.
            val video = streams
                .filter { it.type.equals("Video", ignoreCase = true) }
                .maxByOrNull { it.height ?: 0 }
            // A stream flagged default wins, otherwise the first audio stream. With no audio
            // streams every audio field stays null.
            val audio = streams
                .filter { it.type.equals("Audio", ignoreCase = true) }
                .let { audios -> audios.firstOrNull { it.isDefault } ?: audios.firstOrNull() }
            // Non-positive numbers and blank strings become null, so null alone means unknown.
            return MediaInfo(
                width = video?.width?.takeIf { it > 0 },
                height = video?.height?.takeIf { it > 0 },
                videoCodec = video?.codec?.trim()?.takeIf { it.isNotEmpty() },
                audioCodec = audio?.codec?.trim()?.takeIf { it.isNotEmpty() },
                audioChannels = audio?.channels?.takeIf { it > 0 },
                audioLayout = audio?.channelLayout?.trim()?.takeIf { it.isNotEmpty() },
                audioLanguage = audio?.language?.trim()?.takeIf { it.isNotEmpty() },
            )
        }

        /**
         * A null argument leaves its fields null.
         */
        fun fromXtream(
            video: XtStreamInfo?,
            audio: XtStreamInfo?,
        ): MediaInfo = MediaInfo(
            width = video?.width?.takeIf { it > 0 },
            height = video?.height?.takeIf { it > 0 },
            videoCodec = video?.codecName?.trim()?.takeIf { it.isNotEmpty() },
            audioCodec = audio?.codecName?.trim()?.takeIf { it.isNotEmpty() },
            audioChannels = audio?.channels?.takeIf { it > 0 },
            audioLayout = audio?.channelLayout?.trim()?.takeIf { it.isNotEmpty() },
            audioLanguage = audio?.language?.takeIf { it.isNotEmpty() },
        )
    }
}
