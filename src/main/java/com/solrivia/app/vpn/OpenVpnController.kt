package com.solrivia.app.vpn

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import de.blinkt.openvpn.LaunchVPN
import de.blinkt.openvpn.R
import de.blinkt.openvpn.VpnProfile
import de.blinkt.openvpn.core.ConfigParser
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.IOpenVPNServiceInternal
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VpnStatus
import java.io.StringReader
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.atomic.AtomicInteger

/**
 * OpenVPN controller backed by the ics-openvpn core.
 *
 * connect() stores the parsed profile in the ProfileManager and launches
 * `de.blinkt.openvpn.LaunchVPN` to drive the handshake. disconnect() stops the
 * VPN and removes only the profiles this controller saved.
 *
 * State flags:
 *   • `connecting`: an attempt is in flight (watchdog armed).
 *   • `sawProgress`: the current attempt has reported real progress, so a
 *     later LEVEL_NOTCONNECTED means the tunnel went down rather than
 *     pre-connect noise.
 *   • `errorLatched`: the current attempt failed; late progress and stale
 *     LEVEL_NOTCONNECTED events are ignored.
 *   • `disconnecting`: the user stopped the VPN or the attempt timed out; a late LEVEL_CONNECTED tears
 *     the tunnel down instead of reporting Connected.
 *   • `currentServer` is only promoted from `pendingServer` on LEVEL_CONNECTED.
 *   • `opEpoch`: a connect() superseded by a newer connect()/disconnect() rolls
 *     back its just-added profile instead of launching.
 */
class OpenVpnController(private val appContext: Context) :
    VpnController, VpnStatus.StateListener {

    private var listener: ((VpnState) -> Unit)? = null

    /**
     * The watchdog always runs on the main thread, whichever thread calls connect() or
     * disconnect().
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile private var connecting = false
    // Set once the current attempt has reported real connect progress
    // (LEVEL_START / LEVEL_CONNECTING_*). ICS emits LEVEL_NOTCONNECTED as part
    // of routine pre-connect plumbing too, so a NOTCONNECTED while connecting
    // but before any progress is ignored.
    @Volatile private var sawProgress = false

    // Names (`mName` == `config.serverName`) of the profiles this controller
    // added to the ProfileManager. disconnect() strips only these. Reads
    // snapshot via toList().
    private val savedProfiles: MutableSet<String> =
        Collections.synchronizedSet(HashSet<String>())

    // Set when an attempt fails (timeout, auth failure, no network) so late
    // events for that attempt are ignored. Cleared on a new connect or on
    // LEVEL_CONNECTED.
    @Volatile private var errorLatched = false

    // `currentServer` is the server reported as connected; it is only
    // promoted from `pendingServer` (the current attempt) on LEVEL_CONNECTED.
    @Volatile private var currentServer: String = ""
    @Volatile private var pendingServer: String = ""
    /**
     * Monotonic op epoch. Bumped on every connect()/disconnect(). Captured at
     * connect() start and re-checked before launching; a superseded connect()
     * does not proceed to startActivity and rolls its own freshly-added
     * profile back instead.
     */
    private val opEpoch = AtomicInteger(0)

    /** Fires when an attempt has made no progress within the timeout. */
    private val connectWatchdog = Runnable {
        // A watchdog run after the attempt has ended (CONNECTED, an error or disconnect) does
        // nothing.
        if (connecting) {
            connecting = false
            sawProgress = false
            errorLatched = true            // ignore any late progress for this attempt
            // Stop the core's retries; a late CONNECTED is torn down too.
            disconnecting = true
            stopService()
            // Drop only the profile this attempt added.
            removeProfileByName(pendingServer)
            listener?.invoke(VpnState.Error("VPN connection timed out"))
        }
    }

    init {
        // The listener is registered before any connect(), so core events arriving while idle go
        // through updateState's idle branches.
        VpnStatus.addStateListener(this)
        // Drop any profiles left in the ProfileManager by earlier sessions.
        purgeAllPersistedProfiles()
    }

    override fun setListener(listener: (VpnState) -> Unit) {
        this.listener = listener
    }

    override suspend fun connect(config: VpnConfig) {
        // A new op supersedes any prior one: bump the epoch and reset the
        // state machine.
        val myEpoch = opEpoch.incrementAndGet()
        cancelWatchdog()
        connecting = false
        errorLatched = false
        sawProgress = false
        // Clearing this makes a still-pending stopService() callback skip stopVPN, so it cannot
        // stop the tunnel this attempt is about to start.
        disconnecting = false

        val cp = ConfigParser()
        cp.parseConfig(StringReader(config.ovpn))
        // A parse or conversion exception propagates before pendingServer or the ProfileManager is
        // touched.
        val profile = cp.convertProfile()

        // The profile name is the key used to find and remove it later.
        profile.mName = config.serverName

        // Apply credentials only when a username is supplied.
        val username = config.username
        // With a blank or null username, the credentials stay as parsed from the .ovpn text.
        if (!username.isNullOrBlank()) {
            profile.mUsername = config.username
            // A null password is stored as an empty string.
            profile.mPassword = config.password ?: ""
        }

        // Restrict the tunnel to the given app package (allow-list mode).
        val allowedApp = config.allowedApp
        // When allowedApp is null, the parsed profile keeps its own app filtering.
        if (allowedApp != null) {
            profile.mAllowedAppsVpn = hashSetOf(allowedApp)
            profile.mAllowedAppsVpnAreDisallowed = false
        }

        val compatError = profile.checkProfile(appContext)
        if (compatError != R.string.no_error_found) {
            // Nothing has been saved yet, so failing here leaves stored profiles and tracking
            // unchanged.
            throw IllegalStateException(appContext.getString(compatError))
        }

        // currentServer is promoted from this only on LEVEL_CONNECTED.
        pendingServer = config.serverName

        // Replace any existing profile with the same name, then add the new one.
        val pm = ProfileManager.getInstance(appContext)
        // Removing the old profile first leaves a single profile under this name, so later lookups
        // by name find the one added here.
        val sameNameOld = pm.getProfileByName(config.serverName)
        if (sameNameOld != null) {
            runCatching { pm.removeProfile(appContext, sameNameOld) }
        }
        // Add in memory first, then persist the profile and the updated list. All later lookups go
        // through getProfileByName.
        pm.addProfile(profile)
        ProfileManager.saveProfile(appContext, profile)
        pm.saveProfileList(appContext)

        // Strip the profiles this controller added earlier for other server
        // names. Iterate a snapshot (toList()) of the tracking set.
        synchronized(savedProfiles) {
            // The snapshot lets the loop run while the set is cleared and refilled just below.
            for (oldName in savedProfiles.toList()) {
                if (oldName == config.serverName) continue   // already replaced above
                val old = pm.getProfileByName(oldName)
                if (old != null) {
                    runCatching { pm.removeProfile(appContext, old) }
                }
            }
            // After this the set holds exactly one name: the current attempt's.
            savedProfiles.clear()
            savedProfiles.add(config.serverName)
        }

        val intent = Intent(appContext, LaunchVPN::class.java).apply {
            action = Intent.ACTION_MAIN
            // LaunchVPN picks the profile by UUID. The name is only used by this controller to
            // find and remove it.
            putExtra("de.blinkt.openvpn.shortcutProfileUUID", profile.uuidString)
            putExtra("de.blinkt.openvpn.showNoLogWindow", true)
            // appContext is not an Activity context, so Android requires NEW_TASK to start an
            // activity from it.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // If disconnect() or a newer connect() advanced opEpoch in the meantime,
        // roll back the profile this attempt just added and don't launch.
        if (myEpoch != opEpoch.get()) {
            val orphan = pm.getProfileByName(config.serverName)
            if (orphan != null) {
                runCatching { pm.removeProfile(appContext, orphan) }
            }
            synchronized(savedProfiles) {
                savedProfiles.remove(config.serverName)
            }
            // A superseded attempt returns normally and emits no state to the listener.
            return
        }

        // Mark the attempt in flight and arm the watchdog before launching.
        connecting = true
        // The watchdog is armed before launch, so a launch that never reports progress still times
        // out after CONNECT_TIMEOUT_MS.
        mainHandler.postDelayed(connectWatchdog, CONNECT_TIMEOUT_MS)
        try {
            appContext.startActivity(intent)
        } catch (t: Throwable) {
            // Nothing was launched: disarm the watchdog, clear `connecting`,
            // remove this attempt's profile, then rethrow.
            cancelWatchdog()
            connecting = false
            // This also drops the name from savedProfiles, so a later disconnect() won't look for
            // it.
            removeProfileByName(config.serverName)
            throw t
        }
    }

    @Volatile private var disconnecting = false   // user chose Disconnect, or the attempt timed out

    override fun disconnect() {
        // Bump the epoch so any in-flight connect() that hasn't reached
        // startActivity yet knows to roll itself back rather than launch.
        opEpoch.incrementAndGet()
        // User-initiated stop: kill the watchdog and mark disconnecting;
        // updateState maps the resulting LEVEL_NOTCONNECTED -> Disconnected and
        // clears it.
        cancelWatchdog()
        connecting = false
        errorLatched = false
        sawProgress = false
        // This must be set before stopService(), because the bind callback re-reads it before
        // stopping.
        disconnecting = true
        // Mark the connected profile disconnected, stop the service, then
        // remove every profile this controller added.
        ProfileManager.setConntectedVpnProfileDisconnected(appContext)
        // The stop is asynchronous: stopVPN runs later in onServiceConnected, after the purge
        // below has already finished.
        stopService()
        purgeAllProfiles()
    }

    /**
     * Strip the profiles this controller added (tracked in `savedProfiles`,
     * by `mName`), then clear that tracking set. Foreign profiles are not
     * touched. Iterates a toList() snapshot inside the synchronized block.
     */
    private fun purgeAllProfiles() {
        val pm = ProfileManager.getInstance(appContext)
        synchronized(savedProfiles) {
            for (name in savedProfiles.toList()) {
                val old = pm.getProfileByName(name)
                if (old != null) {
                    runCatching { pm.removeProfile(appContext, old) }
                }
            }
            savedProfiles.clear()
        }
    }

    /**
     * Remove one named profile and drop it from tracking. Empty [name] is a
     * no-op.
     */
    private fun removeProfileByName(name: String) {
        // pendingServer is "" until the first connect(), so the watchdog and error paths can call
        // this before that.
        if (name.isEmpty()) return
        val pm = ProfileManager.getInstance(appContext)
        val old = pm.getProfileByName(name)
        if (old != null) {
            runCatching { pm.removeProfile(appContext, old) }
        }
        synchronized(savedProfiles) {
            savedProfiles.remove(name)
        }
    }

    /**
     * Drop every profile stored in the ProfileManager and clear tracking.
     * Called at controller creation so orphan profiles don't accumulate.
     */
    private fun purgeAllPersistedProfiles() {
        val pm = ProfileManager.getInstance(appContext)
        // The outer runCatching covers reading the profile list. The inner one keeps a single
        // failed removal from skipping the rest.
        runCatching {
            // Iterate a copy, because removeProfile() changes the stored profiles during the loop.
            for (p in pm.profiles.toList()) {
                runCatching { pm.removeProfile(appContext, p) }
            }
        }
        synchronized(savedProfiles) {
            savedProfiles.clear()
        }
    }

    /**
     * Stop the OpenVPNService by binding to it and calling
     * IOpenVPNServiceInternal.stopVPN(false). The ServiceConnection is
     * unbound in a `finally` so no binding is leaked even if stopVPN() throws.
     */
    private fun stopService() {
        val stopVpn = Intent(appContext, OpenVPNService::class.java).apply {
            action = "de.blinkt.openvpn.START_SERVICE"
        }
        val conn = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                try {
                    // Re-check: a new connect may have cleared `disconnecting`
                    // between our bind and this callback; don't stop its tunnel.
                    if (disconnecting) {
                        val si = IOpenVPNServiceInternal.Stub.asInterface(service)
                        si?.stopVPN(false)
                    }
                } catch (_: Exception) {
                    // Service already gone — nothing to stop.
                } finally {
                    // Unbinding inside the callback makes each bind a one-shot stop request.
                    runCatching { appContext.unbindService(this) }
                }
            }

            override fun onServiceDisconnected(name: ComponentName?) {
            }
        }
        runCatching {
            // Flags 0 means no BIND_AUTO_CREATE, so a service that isn't running is not created
            // just to be stopped.
            appContext.bindService(stopVpn, conn, 0)
        }
    }

    override fun setConnectedVPN(uuid: String?) {
        // Not used by this controller.
    }

    // VpnStatus.StateListener. Maps the core's ConnectionStatus to VpnState:
    //   LEVEL_CONNECTED / LEVEL_VPNPAUSED          → Connected
    //   LEVEL_START / LEVEL_CONNECTING_* / LEVEL_WAITING_FOR_USER_INPUT → Connecting
    //   LEVEL_AUTH_FAILED / LEVEL_NONETWORK        → Error
    //   LEVEL_NOTCONNECTED                         → Disconnected
    //   anything else                              → ignored.
    override fun updateState(
        state: String?,
        logmessage: String?,
        localizedResId: Int,
        level: ConnectionStatus?,
        intent: Intent?
    ) {
        when (level) {
            ConnectionStatus.LEVEL_CONNECTED -> {
                // If the user disconnected before the handshake finished, tear
                // the tunnel down instead of reporting Connected.
                if (disconnecting) {
                    cancelWatchdog()
                    stopService()
                    return
                }
                // Only a late CONNECTED with no attempt in flight is dropped. A latched error
                // followed by fresh progress re-sets `connecting`.
                if (errorLatched && !connecting) {
                    // Late CONNECTED for an already-failed attempt: ignore.
                    cancelWatchdog(); return
                }
                // Verified handshake: promote the attempt and clear markers.
                cancelWatchdog()
                connecting = false
                errorLatched = false
                sawProgress = false
                // With no connect() yet (pendingServer ""), the previously reported server is
                // kept.
                if (pendingServer.isNotEmpty()) currentServer = pendingServer

                listener?.invoke(VpnState.Connected(currentServer))
            }
            ConnectionStatus.LEVEL_START,
            ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED,
            ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET -> {
                // Real progress: re-arm the watchdog from the latest event.
                if (disconnecting || errorLatched) return
                // A progress event while idle (not from connect()) is adopted as an attempt and
                // gets the watchdog too.
                connecting = true
                sawProgress = true
                rearmWatchdog()
                // Before the first connect(), pendingServer is "", so the last connected server is
                // reported instead.
                val inflight = if (pendingServer.isEmpty()) currentServer else pendingServer
                listener?.invoke(VpnState.Connecting(inflight))
            }
            ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT -> {
                if (disconnecting || errorLatched) return
                // The next progress event re-arms the watchdog, so the timeout counts only network
                // time.
                cancelWatchdog()    // waiting on local input, not a network timeout
                val inflight = if (pendingServer.isEmpty()) currentServer else pendingServer
                listener?.invoke(VpnState.Connecting(inflight))
            }
            ConnectionStatus.LEVEL_AUTH_FAILED -> {
                // Latch the error and drop the in-flight attempt.
                cancelWatchdog()
                connecting = false
                errorLatched = true
                sawProgress = false
                // Remove only the failed attempt's profile.
                removeProfileByName(pendingServer)
                listener?.invoke(VpnState.Error("Authentication failed"))
            }
            ConnectionStatus.LEVEL_NONETWORK -> {
                // disconnect() has already reset the flags, so NONETWORK during a user stop is not
                // reported.
                if (disconnecting) return   // user stop, not a failure
                if (!connecting) {
                    // Stale (no attempt in flight): ignore.
                    cancelWatchdog()
                    return
                }
                cancelWatchdog()
                connecting = false
                errorLatched = true
                sawProgress = false
                removeProfileByName(pendingServer)
                listener?.invoke(VpnState.Error("No network"))
            }
            ConnectionStatus.LEVEL_VPNPAUSED -> {
                // A pause while the user is stopping must not report Connected.
                if (disconnecting) return
                // Paused core is treated as connected.
                cancelWatchdog()
                connecting = false
                sawProgress = false
                listener?.invoke(VpnState.Connected(currentServer))
            }
            ConnectionStatus.LEVEL_NOTCONNECTED -> {
                // This is the only place `disconnecting` is cleared apart from connect(), so it
                // stays set until the core reports NOTCONNECTED.
                if (disconnecting) {
                    // User-initiated stop: clear the watchdog + flags and report. A stop after a
                    // timed-out attempt leaves its error shown.
                    cancelWatchdog()
                    disconnecting = false
                    connecting = false
                    sawProgress = false
                    if (!errorLatched) listener?.invoke(VpnState.Disconnected)
                    return
                }
                //  • User cancelled the permission/password prompt → Disconnected.
                //  • Tunnel went down after real progress → Disconnected.
                //  • Pre-progress noise of an in-flight attempt, or a stale event
                //    after an error → ignored.
                //  • Otherwise (idle) → Disconnected.
                val userCancelled =
                    state == "USER_VPN_PERMISSION_CANCELLED" ||
                        state == "USER_VPN_PASSWORD_CANCELLED"
                when {
                    userCancelled -> {
                        cancelWatchdog()
                        connecting = false
                        sawProgress = false
                        // A cancelled prompt removes all tracked profiles, not only
                        // pendingServer's, so none is left for a later disconnect().
                        purgeAllProfiles()
                        listener?.invoke(VpnState.Disconnected)
                    }
                    connecting && sawProgress -> {
                        cancelWatchdog()
                        connecting = false
                        sawProgress = false
                        purgeAllProfiles()
                        listener?.invoke(VpnState.Disconnected)
                    }
                    // Example: NOTCONNECTED arrives after connect() but before LEVEL_START. It is
                    // ignored, and the still-armed watchdog times the attempt out after 60 s.
                    connecting || errorLatched -> return
                    else -> {
                        // Example: a tunnel that drops after Connected has `connecting` false and
                        // no latch, so it lands here and reports Disconnected.
                        purgeAllProfiles()
                        listener?.invoke(VpnState.Disconnected)
                    }
                }
            }
            else -> {
                // Other levels are ignored.
            }
        }
    }

    private fun cancelWatchdog() {
        mainHandler.removeCallbacks(connectWatchdog)
    }

    private fun rearmWatchdog() {
        mainHandler.removeCallbacks(connectWatchdog)
        // The timeout runs from the latest progress event. Progress at 50 s into an attempt moves
        // the deadline from 60 s to 110 s.
        mainHandler.postDelayed(connectWatchdog, CONNECT_TIMEOUT_MS)
    }

    private companion object {
        /** 60 s handshake timeout. */
        const val CONNECT_TIMEOUT_MS = 60_000L
    }
}
