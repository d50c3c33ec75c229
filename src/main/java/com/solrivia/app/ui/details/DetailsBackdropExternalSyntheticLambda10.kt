package com.solrivia.app.ui.details

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Recomposes the cast row with the arguments it was last drawn with. */
internal fun castRowRestart(
	cast: List<CastMember>,
	rich: kotlin.Boolean,
	compact: kotlin.Boolean,
	imageHeaders: kotlin.collections.Map<kotlin.String, kotlin.String>,
	modifier: Modifier,
	shown: kotlin.Int,
	showHeader: kotlin.Boolean,
): @Composable () -> Unit = {
	CastRow(cast, rich, compact, imageHeaders, modifier, shown, showHeader)
}
