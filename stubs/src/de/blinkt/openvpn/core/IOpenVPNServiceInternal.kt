// Stand-in for the ics-openvpn library (not served by any package registry here), written for
// this app's calls into it.
package de.blinkt.openvpn.core

import android.os.Binder
import android.os.IBinder
import android.os.IInterface

/**
 * Control interface [OpenVPNService] hands out from onBind.
 *
 * The service runs in the app's own process, so binding returns the [Stub] object itself and
 * [Stub.asInterface] finds it through queryLocalInterface; there is no cross-process proxy.
 */
interface IOpenVPNServiceInternal : IInterface {
    /** Stop the running VPN. Returns true when a session was running. */
    fun stopVPN(replaceConnection: Boolean): Boolean

    abstract class Stub : Binder(), IOpenVPNServiceInternal {
        init {
            // Lets asInterface recognise this binder when it comes back from bindService.
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        companion object {
            private const val DESCRIPTOR = "de.blinkt.openvpn.core.IOpenVPNServiceInternal"

            /** The interface behind [obj], or null for null or a binder that isn't ours. */
            @JvmStatic
            fun asInterface(obj: IBinder?): IOpenVPNServiceInternal? =
                obj?.queryLocalInterface(DESCRIPTOR) as? IOpenVPNServiceInternal
        }
    }
}
