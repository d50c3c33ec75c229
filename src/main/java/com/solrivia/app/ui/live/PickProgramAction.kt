/*
 * Binds a programme index and its context into a no-argument action that calls pickProgram with
 * them when invoked, such as from a click.
 */
package com.solrivia.app.ui.live

import androidx.navigation.NavController
import com.solrivia.app.data.xtream.EpgProgram
import com.solrivia.app.data.xtream.XtLiveStream

internal class PickProgramAction(
    private val index: Int,
    private val channel: XtLiveStream,
    private val rows: List<EpgProgram>,
    private val vm: CatchupViewModel,
    private val nav: NavController,
    private val accountKey: String,
) : () -> Unit {
    override fun invoke() {
        pickProgram(channel, rows, vm, nav, accountKey, index)
    }
}
