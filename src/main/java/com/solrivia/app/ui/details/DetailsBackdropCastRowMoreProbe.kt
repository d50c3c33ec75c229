package com.solrivia.app.ui.details

import androidx.compose.runtime.Composable

/** A "+N more" tile sized for the whole cast, used to measure the overflow tile's width. */
internal fun castRowMoreProbe(
	cast: kotlin.collections.List<CastMember>,
	rich: kotlin.Boolean,
	compact: kotlin.Boolean,
): @Composable () -> Unit = {
	CastMore(cast.size, rich, compact)
}
