package com.solrivia.app.ui.live

import com.solrivia.app.data.epg.ExtraEpgConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/**
 * Collector for [LivePlayerViewModel]'s extra EPG sources flow. When the sources change after
 * the first emission it marks the extra EPG as not ready and re-fetches guide data for the
 * first active channel.
 *
 * The [firstConfig] guard prevents the first emission from re-fetching.
 */
internal class ExtraEpgConfigCollector(
    private val firstConfig: Ref.BooleanRef,
    private val viewModel: LivePlayerViewModel,
    private val scope: CoroutineScope,
) : FlowCollector<ExtraEpgConfig> {
    override suspend fun emit(value: ExtraEpgConfig) {
        val config = value
        // Compared before extraEpgConfig is overwritten; the first emission never counts as a
        // change, even if its sources differ.
        val changed = !firstConfig.element &&
            config.sources != viewModel.extraEpgConfig.sources
        viewModel.extraEpgConfig = config
        firstConfig.element = false

        if (!changed) return
        viewModel.extraEpgReady = false
        viewModel.graph.bumpExtraEpg()
        // Re-read the first active channel so new data appears without a channel change.
        val channel = viewModel.activeChannels.firstOrNull() ?: return
        val streamId = channel.streamId
        val activeSource = viewModel.source ?: return
        // The result and any failure are ignored; the call is made only to fetch fresh guide data.
        runCatching { activeSource.guideEpg(streamId, 1) }
    }
}
