package com.solrivia.app.ui.setup

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow

private data class SessionOutcome(val creds: PlaylistCreds, val warning: String?)

@HiltViewModel
class SetupViewModel @Inject constructor(
    private val scanner: LanIpScanner,
) : ViewModel() {

    // Service Host auto-detect: in-app LAN scan across all private subnets
    private val _scan = MutableStateFlow<ScanState>(ScanState.Idle)

    /**
     * Declared `out T` so the data-less cases, typed as Probe<Nothing>, can stand in for a probe
     * of any result type.
     */
    private sealed class Probe<out T> {
        class Ok<T>(val value: T) : Probe<T>()
        /** URL we can't turn into an HTTP(S) base -- malformed or a non-HTTP scheme. Distinct from
         *  [Down] (well-formed but silent) so the reason a probe fails is never ambiguous. */
        object Invalid : Probe<Nothing>()
        /** Backend replied with a failure we understand (401, or our JSON error body). [reason] is the
         *  backend's own message -- it's what the user should actually see. */
        data class Rejected(val reason: String? = null) : Probe<Nothing>()
        // Well-formed target that gave no reply, unlike [Rejected], which carries the backend's
        // own failure message.
        object Down : Probe<Nothing>()
    }
}
