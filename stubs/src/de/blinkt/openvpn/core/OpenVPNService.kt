// Stand-in for the ics-openvpn library (not served by any package registry here), written for
// this app's calls into it.
package de.blinkt.openvpn.core

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * The VPN session's service, without a tunnel.
 *
 * [de.blinkt.openvpn.LaunchVPN] starts it when a profile "connects", so that a later bind without
 * BIND_AUTO_CREATE finds it running. Binding with [START_SERVICE] returns the control binder,
 * whose stopVPN reports LEVEL_NOTCONNECTED through [VpnStatus] and stops the service.
 */
class OpenVPNService : Service() {
    // Set while a started session is up; stopVPN reports whether it stopped one.
    @Volatile private var running = false

    private val binder = object : IOpenVPNServiceInternal.Stub() {
        override fun stopVPN(replaceConnection: Boolean): Boolean {
            val wasRunning = running
            running = false
            ProfileManager.setConntectedVpnProfileDisconnected(this@OpenVPNService)
            // Reported even when nothing ran, so whoever asked for the stop always hears back.
            VpnStatus.updateStateString(
                "NOPROCESS", "No process running.", 0, ConnectionStatus.LEVEL_NOTCONNECTED
            )
            stopSelf()
            return wasRunning
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        running = true
        // Nothing to resume after the process dies, so don't ask to be restarted.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? =
        if (intent?.action == START_SERVICE) binder else null

    internal companion object {
        const val START_SERVICE = "de.blinkt.openvpn.START_SERVICE"
    }
}
