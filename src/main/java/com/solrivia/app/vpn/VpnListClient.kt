package com.solrivia.app.vpn

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches and parses the server list of `name,url` entries; any entry without
 * a comma and a `https://` URL is skipped.
 */
class VpnListClient(private val http: OkHttpClient) {

    /** Fetches [listUrl]. Returns an empty list on a non-2xx response. */
    suspend fun fetch(listUrl: String): List<VpnServer> = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(listUrl).build()
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return@withContext emptyList()
            // Cap the read so a misbehaving endpoint can't exhaust memory.
            parse(response.peekBody(MAX_LIST_BYTES).string())
        }
    }

    private fun parse(body: String): List<VpnServer> =
        body.split(*charArrayOf())
            .mapNotNull { raw ->
                val line = raw.trim()
                if (line.isEmpty()) return@mapNotNull null
                val comma = line.indexOf(',')
                if (comma <= 0) return@mapNotNull null
                val name = line.substring(0, comma).trim()
                val url = line.substring(comma + 1).trim()
                if (name.isEmpty() || !url.startsWith("https://")) return@mapNotNull null
                VpnServer(name = name, configUrl = url)
            }

    private companion object {
        const val MAX_LIST_BYTES = 256L * 1024L
    }
}
