package com.solrivia.app.data.emby

/** Block time before another sign-in, in milliseconds. */
const val RE_SIGN_IN_BLOCK_MS = 15L * 60_000L

/** Server address without its scheme, for display. */
private fun addressLabel(url: String): String =
    url.removePrefix("https://").removePrefix("http://").trimEnd('/')

/** Whether the URL's host is an IPv4 address in 172.16.0.0/12 (Docker's default range). */
fun isDockerRangeHost(url: String): Boolean {
    val host = url.substringAfter("://", url)
        .trimEnd('/')
        .substringBefore('/')
        .substringBefore('?')
        .substringAfterLast('@')
    if (host.startsWith("[")) return false
    val parts = host.substringBefore(':').split('.')
    if (parts.size != 4) return false
    val octets = parts.map { it.toIntOrNull() ?: return false }
    if (!octets.all { it in 0..255 }) return false
    return octets[0] == 172 && octets[1] in 16..31
}

/** A remote choice per server, plus a local one when its local address is usable. */
fun serverChoicesFor(servers: List<ConnectServer>): List<ServerChoice> =
    servers.flatMap { server ->
        buildList {
            add(
                ServerChoice(
                    "${server.name} \u00b7 remote \u00b7 ${addressLabel(server.url)}",
                    server.url, server.accessKey
                )
            )
            val local = server.localAddress?.takeIf {
                !it.isBlank() && !it.equals(server.url, ignoreCase = true) && !isDockerRangeHost(it)
            }
            if (local != null) {
                add(
                    ServerChoice(
                        "${server.name} \u00b7 local \u00b7 ${addressLabel(local)}",
                        local, server.accessKey
                    )
                )
            }
        }
    }
