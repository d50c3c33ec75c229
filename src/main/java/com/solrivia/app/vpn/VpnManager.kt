package com.solrivia.app.vpn

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient

/**
 * Orchestrates the VPN feature: server list, locations, connect/disconnect.
 */
class VpnManager(
    private val http: OkHttpClient,
    private val store: VpnStore,
    private val controller: VpnController,
    private val appPackage: String,
) {
    // Redirects that switch between https and http are not followed.
    private val vpnHttp = http.newBuilder().followSslRedirects(false).build()
    /**
     * Both clients share vpnHttp, so list and config fetches follow the same redirect rule.
     */
    private val listClient = VpnListClient(vpnHttp)
    private val loader = VpnConfigLoader(vpnHttp)

    private val _state = MutableStateFlow<VpnState>(VpnState.Disconnected)
    val state: StateFlow<VpnState> = _state.asStateFlow()

    // Latest state reported by the controller.
    @Volatile private var engineState: VpnState = VpnState.Disconnected

    /**
     * Bumped on every connect attempt and on disconnect. A connect only commits its result if its
     * generation is still current when it finishes — so a slow in-flight connect that resolves
     * *after* a disconnect or a newer connect can't overwrite the newer state.
     */
    private val connectGeneration = AtomicInteger(0)

    init {
        // Engine reports skip the generation check and always overwrite the published state;
        // engineState keeps the last one so connect can restore it after cancellation or failure.
        controller.setListener { engine ->
            engineState = engine
            _state.value = engine
        }
    }

    /** Servers for the manual picker: the configured list endpoint + any custom URL. */
    suspend fun servers(): List<VpnServer> {
        // A blank stored URL falls back to the built-in list endpoint.
        val endpoint = store.listUrlNow().ifBlank { "https://lists.example/vpnlist" }
        // Only an https list endpoint is fetched; otherwise the picker still shows the custom
        // config if one is set.
        val list: List<VpnServer> = if (!endpoint.startsWith("https://")) {
            emptyList()
        } else {
            // A failed fetch gives an empty list, so the custom entry can still be offered.
            runCatching { listClient.fetch(endpoint) }.getOrElse { emptyList() }
        }
        val custom = store.customConfigUrlNow()
        return if (custom.isBlank()) list else list + VpnServer(name = "My VPN", configUrl = custom, custom = true)
    }

    /**
     * Locations a server offers (each is a `.ovpn` config). Empty if the config can't be fetched.
     * [CancellationException] is rethrown so cooperative cancellation keeps working.
     */
    suspend fun locations(server: VpnServer): List<VpnLocation> = try {
        loader.loadLocations(server.configUrl)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        emptyList()
    }

    /**
     * Starts the tunnel with the chosen location's config.
     *
     * Rethrows [CancellationException] (caught by the first `catch`, ahead of the generic
     * [Exception] handler) so structured concurrency keeps working if the caller's scope is
     * cancelled mid-connect. A stale attempt (superseded by generation) commits nothing.
     */
    suspend fun connect(
        server: VpnServer,
        location: VpnLocation,
        perAppOnly: Boolean,
        username: String,
        password: String,
    ) {
        // Taken before the first suspend, so a disconnect or newer connect during
        // setSelectedServer makes this attempt stale.
        val gen = connectGeneration.incrementAndGet()
        val name = serverLabel(server, location)
        _state.value = VpnState.Connecting(name)

        // Stays false until just before controller.connect; the cancellation handler uses it to
        // tell whether the engine may already be starting.
        var connected = false
        try {
            store.setSelectedServer(name)
            // Blank credentials become null; perAppOnly limits the tunnel to this app's package,
            // otherwise no package restriction is set.
            val config = VpnConfig(
                serverName = name,
                ovpn = location.ovpn,
                username = username.takeIf { it.isNotBlank() },
                password = password.takeIf { it.isNotBlank() },
                allowedApp = if (perAppOnly) appPackage else null,
            )
            // Superseded during the suspend above? Don't bring the tunnel up — leave state to
            // whatever superseded this attempt.
            if (gen != connectGeneration.get()) return
            // From here on the engine has been asked to start.
            connected = true
            controller.connect(config)
        } catch (e: CancellationException) {
            // Restore the engine's state only if the engine was never asked to start and this
            // attempt is still current.
            if (!connected && gen == connectGeneration.get()) _state.value = engineState
            throw e
        } catch (t: Exception) {
            // Only the current attempt commits its failure, and a live Connected is never
            // replaced by Error.
            if (gen == connectGeneration.get()) {
                val current = engineState
                _state.value = if (current is VpnState.Connected) {
                    current
                } else {
                    VpnState.Error(t.message ?: "VPN connect failed")
                }
            }
        }
    }

    /**
     * Display label for the connect flow. A location named "Default" or after the server itself
     * shows the server name alone; any other location gives "<Server> · <Location>".
     */
    private fun serverLabel(server: VpnServer, location: VpnLocation): String {
        val isDefault = location.name.equals("Default", ignoreCase = true) ||
            location.name.equals(server.name, ignoreCase = true)
        // Server "Alpha" with location "alpha" gives "Alpha"; with location "East" it gives "Alpha
        // · East".
        return if (isDefault) server.name else "${server.name} · ${location.name}"
    }

    /**
     * Stops the tunnel. Bumping the generation invalidates any in-flight [connect], so it can't
     * commit its result after this.
     */
    fun disconnect() {
        // Bumped before publishing Disconnected, so an in-flight connect that reaches its check
        // afterwards returns without starting the engine.
        connectGeneration.incrementAndGet()
        _state.value = VpnState.Disconnected
        controller.disconnect()
    }
}
