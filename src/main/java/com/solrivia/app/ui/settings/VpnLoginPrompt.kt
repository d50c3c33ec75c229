package com.solrivia.app.ui.settings

import com.solrivia.app.vpn.VpnLocation
import com.solrivia.app.vpn.VpnServer

import kotlin.Pair

/** Sign-in prompt for a VPN provider. */
class VpnLoginPrompt(
    val label: String,
    val provider: String,
    val username: String,
    val refused: Boolean,
    val then: Pair<VpnServer, VpnLocation>?,
    val password: String = "",
)
