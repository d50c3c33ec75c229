package com.solrivia.app.vpn

/**
 * A saved provider login.
 */
data class VpnLogin(
    val label: String,
    val username: String,
    val password: String,
)
