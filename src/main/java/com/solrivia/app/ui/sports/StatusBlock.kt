/*
 * Builds a one-line status from the view model's channel error, update time and loading flags,
 * read on each composition. The error takes priority over the update time.
 */
package com.solrivia.app.ui.sports

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solrivia.app.ui.common.formatClock

/** Channel error with a retry chip, or the last update time; nothing before the first update. */
class StatusBlock(
    private val vm: SportsViewModel,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val err = vm.channelsError
        when {
            err != null -> {
                Text(
                    err,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.error,
                )
                Spacer(Modifier.width(12.dp))
                Chip("Try again", false, true) {
                    vm.retry()
                }
            }
            vm.updatedAt > 0L -> {
                // Channel loading outranks EPG checking or matching, so at most one suffix is
                // appended; for example, loading and matching together give " · loading
                // channels…".
                val busy = when {
                    vm.channelsLoading -> " · loading channels…"
                    vm.epgChecking || vm.matching -> " · checking game channels…"
                    else -> ""
                }
                // formatClock receives the raw updatedAt value. With no work in progress the
                // suffix is empty and only the time shows.
                Text(
                    "Updated ${formatClock(vm.updatedAt)}$busy",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
