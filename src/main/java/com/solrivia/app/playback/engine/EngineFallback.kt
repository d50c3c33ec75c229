package com.solrivia.app.playback.engine

/**
 * Failure classifier and the single fallback decision owner. Pure functions,
 * no Android/Media3/VLC types.
 *
 * [FailureClass.UNPLAYABLE] and [FailureClass.SUSPECT] are content classes that
 * may hand off to VLC; [FailureClass.HTTP], [FailureClass.NETWORK] and
 * [FailureClass.OTHER] never do.
 */
object EngineFallback {

    /**
     * These values must equal the error codes ExoFailure carries; an unmatched code lands in
     * OTHER.
     */
    private const val IO_UNSPECIFIED = 2000
    private const val IO_NETWORK_CONNECTION_FAILED = 2001
    private const val IO_NETWORK_CONNECTION_TIMEOUT = 2002
    private const val IO_INVALID_HTTP_CONTENT_TYPE = 2003
    private const val IO_BAD_HTTP_STATUS = 2004
    private const val IO_FILE_NOT_FOUND = 2005
    private const val IO_NO_PERMISSION = 2006
    private const val IO_CLEARTEXT_NOT_PERMITTED = 2007
    private const val IO_READ_POSITION_OUT_OF_RANGE = 2008
    private const val PARSING_CONTAINER_MALFORMED = 3001
    private const val PARSING_MANIFEST_MALFORMED = 3002
    private const val PARSING_CONTAINER_UNSUPPORTED = 3003
    private const val PARSING_MANIFEST_UNSUPPORTED = 3004
    private const val DECODER_INIT_FAILED = 4001
    private const val DECODER_QUERY_FAILED = 4002
    private const val DECODING_FAILED = 4003
    private const val DECODING_FORMAT_EXCEEDS_CAPABILITIES = 4004
    private const val DECODING_FORMAT_UNSUPPORTED = 4005
    /**
     * Renderer format-support values. Any other value, such as a handled format, falls through to
     * the error-code mapping below.
     */
    private const val FORMAT_UNSUPPORTED_TYPE = 0
    private const val FORMAT_UNSUPPORTED_SUBTYPE = 1
    private const val FORMAT_UNSUPPORTED_DRM = 2
    private const val FORMAT_EXCEEDS_CAPABILITIES = 3

    /**
     * Spans DECODER_INIT_FAILED to DECODING_FORMAT_UNSUPPORTED; keep it in step if those constants
     * change.
     */
    private val RENDERER_DECODE_CODES = 4001..4005

    fun classify(f: ExoFailure): FailureClass {
        // A known HTTP status outranks the error code.
        if (f.httpStatus != null) return FailureClass.HTTP
        // No playable track in the stream at all.
        if (f.tracksUnplayable) return FailureClass.UNPLAYABLE
        // A transient codec fault on decoder init is not treated as a content failure.
        if (f.errorCode == DECODER_INIT_FAILED && f.transientCodecFault) {
            // Checked before format support, so a transient init fault stays OTHER even when the
            // renderer reports the format unsupported.
            return FailureClass.OTHER
        }
        // For decoder errors the renderer's format support decides first.
        val support = f.rendererFormatSupport
        // Outside decoder codes the support value is ignored, so it cannot override an I/O or
        // parsing verdict.
        if (support != null && f.errorCode in RENDERER_DECODE_CODES) {
            when (support) {
                FORMAT_UNSUPPORTED_TYPE, FORMAT_UNSUPPORTED_SUBTYPE -> return FailureClass.UNPLAYABLE
                FORMAT_UNSUPPORTED_DRM -> return FailureClass.OTHER
                // Format beyond the device decoder's capabilities: a software decode may play it.
                FORMAT_EXCEEDS_CAPABILITIES -> return FailureClass.SUSPECT
            }
        }
        // Reached when support is null, the code is not a decoder code, or support holds an
        // unlisted value.
        return when (f.errorCode) {
            // An unspecified I/O error counts as content only when the extractor crashed.
            IO_UNSPECIFIED ->
                if (f.extractorCrashed) FailureClass.SUSPECT else FailureClass.NETWORK
            // Connection and source I/O failures: never a handoff.
            IO_NETWORK_CONNECTION_FAILED,
            IO_NETWORK_CONNECTION_TIMEOUT,
            IO_INVALID_HTTP_CONTENT_TYPE,
            IO_BAD_HTTP_STATUS,
            IO_FILE_NOT_FOUND,
            IO_NO_PERMISSION,
            IO_CLEARTEXT_NOT_PERMITTED,
            IO_READ_POSITION_OUT_OF_RANGE -> FailureClass.NETWORK
            // Malformed containers/manifests and failing decoders: a software decode may fix them.
            PARSING_CONTAINER_MALFORMED,
            PARSING_MANIFEST_MALFORMED,
            PARSING_CONTAINER_UNSUPPORTED,
            DECODER_QUERY_FAILED,
            DECODING_FAILED,
            DECODING_FORMAT_EXCEEDS_CAPABILITIES -> FailureClass.SUSPECT
            // A decoder that failed to init is unplayable only when no suitable decoder exists.
            DECODER_INIT_FAILED ->
                if (f.noSuitableDecoder) FailureClass.UNPLAYABLE else FailureClass.SUSPECT
            // Unsupported manifests are UNPLAYABLE, but malformed ones are only SUSPECT.
            PARSING_MANIFEST_UNSUPPORTED,
            DECODING_FORMAT_UNSUPPORTED -> FailureClass.UNPLAYABLE
            else -> FailureClass.OTHER
        }
    }

    fun isContentClass(f: ExoFailure): Boolean =
        classify(f) in setOf(FailureClass.UNPLAYABLE, FailureClass.SUSPECT)

    /**
     * Guard order matters: a stale or non-content failure surfaces before VLC availability is
     * checked, so the hint appears only for content failures with VLC present.
     */
    fun decide(f: ExoFailure, ctx: FallbackContext): Decision {
        if (!ctx.isLive) return Decision.Surface                    // live scope only
        if (!ctx.loadedIsCurrent) return Decision.Surface           // never on a stale load
        val cls = classify(f)
        if (cls != FailureClass.UNPLAYABLE && cls != FailureClass.SUSPECT) return Decision.Surface
        if (!ctx.vlcAvailable) return Decision.Surface              // nothing to take over
        if (!ctx.allowFallback) return Decision.SurfaceWithHint(HINT_EXPLICIT_EXO)
        return decideContent(cls, ctx.vlcTried, ctx.playedBefore, ctx.exoRetried)
    }

    /**
     * VOD content-class decision. Only a keyed source whose type VLC can play is
     * handed off; otherwise the error is surfaced, with a hint where one applies.
     */
    fun decideVod(f: ExoFailure, ctx: VodFallbackContext): Decision {
        // No live check here, and an unkeyed source surfaces without a hint even when the source
        // type would allow VLC.
        if (!ctx.loadedIsCurrent) return Decision.Surface           // never on a stale load
        val cls = classify(f)
        if (cls != FailureClass.UNPLAYABLE && cls != FailureClass.SUSPECT) return Decision.Surface
        if (!ctx.vlcUsable) return Decision.Surface                  // nothing to take over
        if (!ctx.keyed) return Decision.Surface
        if (!ctx.sourceAllowsVlc) return Decision.SurfaceWithHint(HINT_SOURCE_EXO)
        if (!ctx.allowFallback) return Decision.SurfaceWithHint(HINT_EXPLICIT_EXO_VOD)
        return decideContent(cls, ctx.vlcTried, ctx.playedBefore, ctx.exoRetried)
    }

    /**
     * vlcTried outranks everything, so the handoff happens at most once. A SUSPECT failure on a
     * stream that played first gets RetryExo; if it fails again with exoRetried set, it switches
     * to VLC. An UNPLAYABLE failure never gets a retry.
     */
    private fun decideContent(cls: FailureClass, vlcTried: Boolean, playedBefore: Boolean, exoRetried: Boolean): Decision = when {
        vlcTried -> Decision.Surface                                                                    // one hop only
        cls == FailureClass.UNPLAYABLE -> Decision.SwitchToVlc(remember = true, reason = "UNPLAYABLE")
        playedBefore && !exoRetried -> Decision.RetryExo                                                // earn one Exo retry first
        else -> Decision.SwitchToVlc(remember = false, reason = "SUSPECT")
    }

    const val HINT_EXPLICIT_EXO = "VLC may play this channel: hold OK on it in the guide and pick Player"

    /** VOD hint naming how the player can be picked for a title. */
    const val HINT_EXPLICIT_EXO_VOD = "VLC may play this title: pick Player on its details page or press Menu"

    /** VOD hint for a source type that plays with ExoPlayer only. */
    const val HINT_SOURCE_EXO = "VLC may play this title, but this source type plays with ExoPlayer only"
}
