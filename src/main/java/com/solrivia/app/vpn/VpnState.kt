package com.solrivia.app.vpn

/**
 * Connection phase. [Connected]/[Connecting] carry the server's display label.
 */
sealed interface VpnState {
    data object Disconnected : VpnState
    data class Connecting(val server: String) : VpnState
    data class Connected(val server: String) : VpnState
    /**
     * Set by connect only when the engine isn't already Connected.
     */
    data class Error(val message: String) : VpnState
}
