package com.solrivia.app.ui.settings

/** Which button to return focus to. */
enum class VpnRefocus { SERVER_BUTTON, OWN_VPN_BUTTON }
