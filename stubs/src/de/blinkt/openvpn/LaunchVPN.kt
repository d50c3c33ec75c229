// Stand-in for the ics-openvpn library (not served by any package registry here), written for
// this app's calls into it.
package de.blinkt.openvpn

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VpnStatus

/**
 * Starts the profile named by [EXTRA_KEY] (its UUID) and finishes at once.
 *
 * There is no tunnel: it reports the steps a real connection goes through (LEVEL_START, then
 * LEVEL_CONNECTING_NO_SERVER_REPLY_YET, then LEVEL_CONNECTED) through [VpnStatus] and starts
 * [OpenVPNService] so a later stop request finds the session running.
 */
class LaunchVPN : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uuid = intent?.getStringExtra(EXTRA_KEY)
        val profile = uuid?.let { ProfileManager.get(this, it) }
        // With no such profile nothing is reported: the caller's own timeout covers it.
        if (profile != null) launch(profile) else Log.w(TAG, "No VPN profile $uuid")
        finish()
    }

    private fun launch(profile: VpnProfile) {
        VpnStatus.updateStateString("VPN_GENERATE_CONFIG", "", 0, ConnectionStatus.LEVEL_START)
        if (profile.mAuthUserPass && profile.mUsername.isNullOrEmpty()) {
            // No password dialog here, so this ends the way a dismissed dialog would.
            VpnStatus.updateStateString(
                "USER_VPN_PASSWORD_CANCELLED", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED
            )
            return
        }
        startService(
            Intent(this, OpenVPNService::class.java)
                .setAction(OpenVPNService.START_SERVICE)
                .putExtra(EXTRA_KEY, profile.uuidString)
        )
        val server = profile.mConnections.first()
        VpnStatus.updateStateString(
            "WAIT", "${server.host}:${server.port}/${server.proto}", 0,
            ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET
        )
        ProfileManager.setConnectedVpnProfile(this, profile)
        VpnStatus.updateStateString("CONNECTED", "SUCCESS", 0, ConnectionStatus.LEVEL_CONNECTED)
        VpnStatus.setConnectedVPN(profile.uuidString)
    }

    private companion object {
        const val TAG = "LaunchVPN"
        const val EXTRA_KEY = "de.blinkt.openvpn.shortcutProfileUUID"
    }
}
