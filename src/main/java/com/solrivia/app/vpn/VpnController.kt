package com.solrivia.app.vpn

import de.blinkt.openvpn.core.ConfigParser
import java.io.IOException

/**
 * Abstraction over the VPN transport.
 */
interface VpnController {
    /** Bring the tunnel up. Suspend until the tunnel is usable (or has failed). */
    @Throws(ConfigParser.ConfigParseError::class, IOException::class)
    suspend fun connect(config: VpnConfig)

    /** Tear the tunnel down. */
    fun disconnect()

    /** Register a listener for state changes reported by the tunnel. */
    fun setListener(listener: (VpnState) -> Unit)
}
