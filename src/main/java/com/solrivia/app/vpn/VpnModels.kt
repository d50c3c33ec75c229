/*
 * Declares a shared constant holding the message text for VPN authentication failures.
 */
package com.solrivia.app.vpn

const val VPN_AUTH_FAILED = "Authentication failed"
