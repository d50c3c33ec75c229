// Stand-in for the ics-openvpn library (not served by any package registry here), written for
// this app's calls into it.
package de.blinkt.openvpn.core

import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Process-wide state bus between the VPN side ([de.blinkt.openvpn.LaunchVPN], [OpenVPNService])
 * and its listeners.
 *
 * Every update is posted to the main looper, whichever thread reports it, so listeners always run
 * on the main thread and see updates in the order they were reported.
 */
object VpnStatus {
    /** Receives connection state changes. */
    interface StateListener {
        fun updateState(
            state: String?,
            logmessage: String?,
            localizedResId: Int,
            level: ConnectionStatus?,
            intent: Intent?
        )

        /** Called with the UUID of the profile that just connected. */
        fun setConnectedVPN(uuid: String?)
    }

    // Copy-on-write, so a listener added or removed during delivery can't break the loop.
    private val listeners = CopyOnWriteArrayList<StateListener>()

    /** Registering the same listener twice still delivers each update once. */
    @JvmStatic
    fun addStateListener(listener: StateListener) {
        listeners.addIfAbsent(listener)
    }

    /** Report a state change to every listener, on the main thread. */
    @JvmStatic
    fun updateStateString(
        state: String,
        msg: String?,
        resid: Int,
        level: ConnectionStatus,
        intent: Intent? = null
    ) = onMain { listeners.forEach { it.updateState(state, msg, resid, level, intent) } }

    /** Tell listeners which profile is now connected, on the main thread. */
    @JvmStatic
    fun setConnectedVPN(uuid: String?) = onMain { listeners.forEach { it.setConnectedVPN(uuid) } }

    private fun onMain(block: () -> Unit) {
        // Posted even from the main thread, so an update never overtakes one posted earlier.
        Handler(Looper.getMainLooper()).post(block)
    }
}
