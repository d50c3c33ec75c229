// Stand-in for the ics-openvpn library (not served by any package registry here), written for
// this app's calls into it.
package de.blinkt.openvpn.core

import android.content.Context
import android.content.SharedPreferences
import de.blinkt.openvpn.VpnProfile

/**
 * The saved VPN profiles: an in-memory map by UUID, backed by one SharedPreferences file.
 *
 * [addProfile] only touches memory; [saveProfile] writes one profile and [saveProfileList] the
 * list of UUIDs, so a profile survives a restart only once both have run.
 */
class ProfileManager private constructor(private val app: Context) {
    private val byUuid = LinkedHashMap<String, VpnProfile>()

    /** A snapshot, so callers can remove profiles while iterating it. */
    val profiles: Collection<VpnProfile>
        get() = synchronized(byUuid) { byUuid.values.toList() }

    fun getProfileByName(name: String?): VpnProfile? =
        synchronized(byUuid) { byUuid.values.firstOrNull { it.mName == name } }

    fun addProfile(profile: VpnProfile) {
        synchronized(byUuid) { byUuid[profile.uuidString] = profile }
    }

    /** Drop the profile from memory and storage; it stops being "connected" if it was. */
    fun removeProfile(context: Context, profile: VpnProfile) {
        synchronized(byUuid) { byUuid.remove(profile.uuidString) }
        val p = prefs(context)
        p.edit().remove(KEY_PROFILE + profile.uuidString).apply()
        if (p.getString(KEY_CONNECTED, null) == profile.uuidString) {
            setConntectedVpnProfileDisconnected(context)
        }
        saveProfileList(context)
    }

    fun saveProfileList(context: Context) {
        val ids = synchronized(byUuid) { byUuid.keys.joinToString(",") }
        prefs(context).edit().putString(KEY_LIST, ids).apply()
    }

    private fun load() {
        val p = prefs(app)
        for (id in p.getString(KEY_LIST, "").orEmpty().split(',').filter { it.isNotEmpty() }) {
            // A profile that fails to load is skipped rather than failing every lookup.
            val profile = p.getString(KEY_PROFILE + id, null)
                ?.let { runCatching { VpnProfile.decode(it) }.getOrNull() } ?: continue
            byUuid[id] = profile
        }
    }

    companion object {
        private const val PREFS = "openvpn_profiles"
        private const val KEY_LIST = "list"
        private const val KEY_PROFILE = "profile:"
        private const val KEY_CONNECTED = "connected"

        private var instance: ProfileManager? = null

        /**
         * One manager per Application. A different application context (a new Robolectric test
         * application, say) gets a fresh manager loaded from its own storage.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): ProfileManager {
            val app = context.applicationContext ?: context
            instance?.let { if (it.app === app) return it }
            return ProfileManager(app).also { it.load(); instance = it }
        }

        @JvmStatic
        fun saveProfile(context: Context, profile: VpnProfile) {
            val key = KEY_PROFILE + profile.uuidString
            prefs(context).edit().putString(key, profile.encode()).apply()
        }

        /** Forget which profile is connected (the spelling is the library's). */
        @JvmStatic
        fun setConntectedVpnProfileDisconnected(context: Context) {
            prefs(context).edit().remove(KEY_CONNECTED).apply()
        }

        internal fun setConnectedVpnProfile(context: Context, profile: VpnProfile) {
            prefs(context).edit().putString(KEY_CONNECTED, profile.uuidString).apply()
        }

        /** The profile stored under [uuid], or null. */
        internal fun get(context: Context, uuid: String): VpnProfile? =
            getInstance(context).profiles.firstOrNull { it.uuidString == uuid }

        private fun prefs(context: Context): SharedPreferences =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }
}
