/*
 * Wraps an HLS extractor factory so that each media chunk extractor is built with a caption format
 * list. The delegate gets the playlist's muxed caption formats when they are present and the
 * configured list otherwise. Every other call is forwarded to the delegate. The setters return
 * this wrapper, so calls chained on their result still pass through the caption substitution.
 */
package com.solrivia.app.playback.engine

import android.net.Uri
import androidx.annotation.OptIn
import androidx.media3.common.Format
import androidx.media3.common.util.TimestampAdjuster
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory
import androidx.media3.exoplayer.hls.HlsExtractorFactory
import androidx.media3.exoplayer.hls.HlsMediaChunkExtractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.text.SubtitleParser
import java.io.IOException

/**
 * Supplies known caption formats to the delegate so cue parsing engages even when
 * the playlist declares no captions.
 *
 * When the muxed formats are already supplied (captions declared in the playlist)
 * we respect them; otherwise we inject our defaults.
 */
@OptIn(UnstableApi::class)
class CaptionHlsExtractorFactory(
    private val delegate: HlsExtractorFactory = DefaultHlsExtractorFactory(),
    private val formats: List<Format> = LiveCaptionSources.DEFAULT_FORMATS
) : HlsExtractorFactory {

    /**
     * Only a null muxedCaptionFormats is replaced, so an empty list from the caller reaches the
     * delegate as an empty list and gets no defaults.
     */
    @Throws(IOException::class)
    override fun createExtractor(
        uri: Uri,
        format: Format,
        muxedCaptionFormats: List<Format>?,
        timestampAdjuster: TimestampAdjuster,
        responseHeaders: Map<String, List<String>>,
        sniffingExtractorInput: ExtractorInput,
        playerId: PlayerId
    ): HlsMediaChunkExtractor =
        delegate.createExtractor(
            uri,
            format,
            muxedCaptionFormats ?: formats,
            timestampAdjuster,
            responseHeaders,
            sniffingExtractorInput,
            playerId
        )

    /**
     * The delegate's return value is discarded and this wrapper is returned, so the setting takes
     * effect only if the delegate applies it to itself.
     */
    override fun setSubtitleParserFactory(subtitleParserFactory: SubtitleParser.Factory): HlsExtractorFactory {
        delegate.setSubtitleParserFactory(subtitleParserFactory)
        return this
    }

    override fun experimentalParseSubtitlesDuringExtraction(parseSubtitlesDuringExtraction: Boolean): HlsExtractorFactory {
        delegate.experimentalParseSubtitlesDuringExtraction(parseSubtitlesDuringExtraction)
        return this
    }

    /**
     * Like the other setters, this forwards the value and returns the wrapper rather than whatever
     * the delegate returns.
     */
    override fun experimentalSetCodecsToParseWithinGopSampleDependencies(
        codecsToParseWithinGopSampleDependencies: Int
    ): HlsExtractorFactory {
        delegate.experimentalSetCodecsToParseWithinGopSampleDependencies(codecsToParseWithinGopSampleDependencies)
        return this
    }

    /**
     * The output text format comes wholly from the delegate and does not change when default
     * caption formats were injected.
     */
    override fun getOutputTextFormat(sourceFormat: Format): Format =
        delegate.getOutputTextFormat(sourceFormat)
}
