package com.solrivia.app.playback.engine

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import java.util.Locale

/**
 * Diagnostic one-liners for the player-health line.
 */
object LiveHealth {
    /** Sampling period of [LiveHealthTicker]. */
    const val PERIOD_MS = 5_000L

    /**
     * One token describing the active network:
     * `wifi -54dBm 433Mbps 5GHz`, `cellular`, `ethernet over VPN`, `no network`.
     * If the Wi-Fi details cannot be read, the capability-only form is used; any
     * other failure yields `network unknown`.
     */
    fun network(context: Context): String = runCatching {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        // Without an active network or its capabilities, the token is "no network".
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return@runCatching "no network"
        // The Wi-Fi read has its own guard, so its failure drops only the details and the result
        // is not "network unknown".
        val wifiInfo: WifiInfo? = runCatching {
            context.getSystemService(WifiManager::class.java)?.connectionInfo
        }.getOrNull()
        // RSSI outside -126..-1 counts as unreadable, so the token falls back to plain "wifi".
        describe(
            ethernet = caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET),
            wifiActive = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
            cellular = caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR),
            vpn = caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN),
            wifi = wifiInfo?.takeIf { it.rssi in -126 until 0 }?.let { wifi(it.rssi, it.linkSpeed, it.frequency) },
        )
    }.getOrElse { "network unknown" }

    /**
     * Compose the network token from pre-read flags.
     */
    fun describe(
        ethernet: Boolean,
        wifiActive: Boolean,
        cellular: Boolean,
        vpn: Boolean,
        wifi: String?,
    ): String {
        val over = if (vpn) " over VPN" else ""
        // Precedence is ethernet, Wi-Fi, cellular. A VPN-only network with Wi-Fi details gives
        // e.g. "wifi -60dBm over VPN".
        return when {
            ethernet -> "ethernet$over"
            wifiActive -> (wifi ?: "wifi") + over
            cellular -> "cellular$over"
            vpn && wifi != null -> wifi + over
            else -> "other network" + over
        }
    }

    /** `wifi -54dBm 433Mbps 5GHz` — the Wi-Fi token used by [describe]. */
    fun wifi(rssi: Int, linkMbps: Int, frequencyMhz: Int): String {
        // A frequency outside these bands leaves the band out.
        val band = when (frequencyMhz) {
            in 2400..2500 -> " 2.4GHz"
            in 4900..5900 -> " 5GHz"
            in 5925..7125 -> " 6GHz"
            else -> ""
        }
        // A link speed of zero or less leaves the speed out.
        val speed = if (linkMbps > 0) " ${linkMbps}Mbps" else ""
        return "wifi ${rssi}dBm$speed$band"
    }

    /**
     * Average rate for a byte delta over the elapsed window in `KB/s`: one decimal
     * below 10 KB/s, whole otherwise.
     */
    fun rate(bytes: Long, ms: Long): String {
        // A zero or negative window returns early instead of dividing by it.
        if (ms <= 0) return "0KB/s"
        // For example, 51200 bytes over 5000 ms gives 10.0, shown as "10KB/s", while 5120 bytes
        // gives "1.0KB/s".
        val kbps = bytes * 1000.0 / ms / 1024
        return if (kbps < 10) "%.1fKB/s".format(Locale.US, kbps) else "${kbps.toLong()}KB/s"
    }

    /**
     * Locale.US keeps "." as the decimal point, so 1234 ms gives "1.2s".
     */
    fun seconds(ms: Long): String = "%.1fs".format(Locale.US, ms / 1000.0)
}
