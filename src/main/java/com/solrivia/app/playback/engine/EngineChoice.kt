package com.solrivia.app.playback.engine

import java.util.Locale

/**
 * Engine flag parser and precedence resolver.
 * Normalization keeps unknown values on the auto default.
 */
object EngineChoice {
    const val EXO = "exo"
    const val VLC = "vlc"
    const val AUTO = "auto"

    /** Normalization epoch for the memory stamp. */
    const val MEMORY_EPOCH = 1

    /**
     * Null, blank or unknown values become AUTO; case and surrounding spaces are ignored, so " Vlc
     * " gives VLC.
     */
    fun normalize(raw: String?): String = when (raw?.trim()?.lowercase(Locale.ROOT)) {
        EXO -> EXO
        VLC -> VLC
        else -> AUTO
    }

    enum class Source { CATCHUP, UNAVAILABLE, CHANNEL, ACCOUNT, ARMED, MEMORY, DEFAULT }

    data class Resolution(val kind: EngineKind, val source: Source)

    /**
     * Precedence: catchup, VLC unavailability, channel override, account default,
     * armed fallback, remembered stamp matching [currentStamp], then the ExoPlayer default.
     */
    fun resolve(
        channelOverride: String?,
        accountDefault: String?,
        memoryStamp: String?,
        currentStamp: String,
        vlcAvailable: Boolean,
        isCatchup: Boolean,
        fallbackArmed: Boolean
    ): Resolution = when {
        /**
         * Catchup always resolves to EXO, even over an explicit channel or account VLC choice.
         */
        isCatchup -> Resolution(EngineKind.EXO, Source.CATCHUP)
        !vlcAvailable -> Resolution(EngineKind.EXO, Source.UNAVAILABLE)
        /**
         * AUTO from the channel or account falls through to the next rule.
         */
        normalize(channelOverride) == VLC -> Resolution(EngineKind.VLC, Source.CHANNEL)
        normalize(channelOverride) == EXO -> Resolution(EngineKind.EXO, Source.CHANNEL)
        normalize(accountDefault) == VLC -> Resolution(EngineKind.VLC, Source.ACCOUNT)
        normalize(accountDefault) == EXO -> Resolution(EngineKind.EXO, Source.ACCOUNT)
        /**
         * An armed fallback outranks the remembered stamp but yields to any explicit choice above.
         */
        fallbackArmed -> Resolution(EngineKind.VLC, Source.ARMED)
        /**
         * A null stamp never matches; a stamp from another epoch or format falls to the default.
         */
        memoryStamp != null && memoryStamp == currentStamp -> Resolution(EngineKind.VLC, Source.MEMORY)
        else -> Resolution(EngineKind.EXO, Source.DEFAULT)
    }

    /** Automatic fallback is allowed unless the channel or the account explicitly chose exo. */
    fun fallbackAllowed(channel: String?, account: String?): Boolean =
        normalize(channel) != EXO && normalize(account) != EXO
}
