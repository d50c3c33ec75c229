package com.solrivia.app.vpn

/**
 * One named .ovpn config under a server.
 */
data class VpnLocation(val name: String, val ovpn: String)
