// Stand-in for the ics-openvpn library (not served by any package registry here), written for
// this app's calls into it.
package de.blinkt.openvpn.core

import android.app.Application

/**
 * Base Application the app extends. The stand-in keeps no process-wide setup: profiles load on
 * first use through [ProfileManager.getInstance] and state goes through [VpnStatus], so
 * [onCreate] only has to stay open for the app to override.
 */
open class ICSOpenVPNApplication : Application() {
    override fun onCreate() {
        super.onCreate()
    }
}
