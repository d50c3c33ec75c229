package com.solrivia.app.ui.details

import androidx.compose.runtime.Composable

/** Every cast entry, used to measure each item's width before the row is laid out. */
internal fun castRowProbes(
	cast: kotlin.collections.List<CastMember>,
	rich: kotlin.Boolean,
	compact: kotlin.Boolean,
	imageHeaders: kotlin.collections.Map<kotlin.String, kotlin.String>,
): @Composable () -> Unit = {
	cast.forEach { member ->
		if (rich) {
			// Uses the same card-or-chip choice as the visible row so measured widths line up with
			// what is drawn.
			CastCard(member, compact, imageHeaders, false)
		} else {
			CastChip(member.name)
		}
	}
}
