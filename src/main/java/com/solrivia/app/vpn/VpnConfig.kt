package com.solrivia.app.vpn

/**
 * Everything needed to bring a tunnel up: the server's name, its .ovpn config,
 * optional login credentials and the optional app the tunnel is limited to.
 */
data class VpnConfig(
    val serverName: String,
    val ovpn: String,
    val username: String?,
    val password: String?,
    val allowedApp: String?,
)
