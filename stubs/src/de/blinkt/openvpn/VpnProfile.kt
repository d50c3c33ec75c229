// Stand-in for the ics-openvpn library (not served by any package registry here), written for
// this app's calls into it.
package de.blinkt.openvpn

import android.content.Context
import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.util.UUID

/**
 * One VPN profile, as built by [de.blinkt.openvpn.core.ConfigParser.convertProfile].
 *
 * The `m`-prefixed fields are the ones the app edits before saving. [uuidString] is the key
 * [de.blinkt.openvpn.core.ProfileManager] stores it under and LaunchVPN looks it up by.
 */
class VpnProfile(
    var mName: String,
    val uuidString: String = UUID.randomUUID().toString(),
) : Serializable {
    /** One `remote` line: where to connect and over which transport ("udp" or "tcp"). */
    data class Connection(val host: String, val port: Int, val proto: String) : Serializable

    var mUsername: String? = null
    var mPassword: String? = null

    /** Packages the tunnel is limited to, or kept out of when [mAllowedAppsVpnAreDisallowed]. */
    var mAllowedAppsVpn: HashSet<String> = HashSet()

    // An empty disallow-list means "every app goes through the tunnel".
    var mAllowedAppsVpnAreDisallowed = true

    val mConnections: MutableList<Connection> = mutableListOf()

    /** The config asked for `auth-user-pass`, so it needs a username to connect. */
    var mAuthUserPass = false

    /** Inline blocks (`<ca>`, `<cert>`, `<tls-auth>`, ...) by tag name. */
    val mInlineFiles: MutableMap<String, String> = linkedMapOf()

    /** Every other directive, one line each, kept as given. */
    val mOptions: MutableList<String> = mutableListOf()

    /** R.string.no_error_found when the profile can be connected, else the problem's string id. */
    @Suppress("UNUSED_PARAMETER")
    fun checkProfile(context: Context): Int {
        val usable = mConnections.isNotEmpty() &&
            mConnections.all { it.host.isNotBlank() && it.port in 1..65535 }
        return if (usable) R.string.no_error_found else R.string.no_remote_found
    }

    /** Java serialization, Base64-encoded so ProfileManager can keep it in SharedPreferences. */
    internal fun encode(): String {
        val bytes = ByteArrayOutputStream()
        ObjectOutputStream(bytes).use { it.writeObject(this) }
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)
    }

    internal companion object {
        fun decode(text: String): VpnProfile =
            ObjectInputStream(ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP))).use {
                it.readObject() as VpnProfile
            }
    }
}
