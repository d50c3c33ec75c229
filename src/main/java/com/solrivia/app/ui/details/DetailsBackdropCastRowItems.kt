package com.solrivia.app.ui.details

import androidx.compose.runtime.Composable

/** The first [shown] cast entries, followed by a "+N more" tile when [hidden] entries remain. */
internal fun castRowItems(
	cast: kotlin.collections.List<CastMember>,
	shown: kotlin.Int,
	hidden: kotlin.Int,
	rich: kotlin.Boolean,
	compact: kotlin.Boolean,
	onMore: () -> Unit,
	imageHeaders: kotlin.collections.Map<kotlin.String, kotlin.String>,
): @Composable () -> Unit = {
	cast.take(shown).forEach { member ->
		if (rich) {
			CastCard(member, compact, imageHeaders)
		} else {
			CastChip(member.name)
		}
	}
	if (hidden > 0) {
		// The overflow tile uses the same rich/compact style as the items, and is skipped when
		// hidden is zero or negative.
		CastMore(hidden, rich, compact, onMore)
	}
}
