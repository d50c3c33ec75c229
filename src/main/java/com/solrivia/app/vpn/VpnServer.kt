package com.solrivia.app.vpn

/**
 * A VPN server from the list endpoint. [configUrl] points at a config file offering one or more
 * [VpnLocation]s (see [VpnConfigLoader]).
 */
data class VpnServer(
    val name: String,
    val configUrl: String,
    /** True for the user's custom `.ovpn` URL entry (appended after the listed servers). */
    val custom: Boolean = false,
)
