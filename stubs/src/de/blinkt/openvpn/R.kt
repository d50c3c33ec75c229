// Stand-in for the ics-openvpn library (not served by any package registry here), written for
// this app's calls into it.
package de.blinkt.openvpn

/**
 * The library's string ids, only the ones this app reads.
 *
 * [string.no_error_found] is never looked up, so any id no real resource has will do. The error
 * ids are passed to `Context.getString`, so they borrow framework strings that exist everywhere,
 * including under Robolectric.
 */
@Suppress("ClassName")
object R {
    object string {
        /** checkProfile's "usable" answer. 0 is never a valid resource id. */
        const val no_error_found = 0

        /** The profile has no server to connect to. */
        const val no_remote_found = android.R.string.unknownName
    }
}
