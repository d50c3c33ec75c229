/*
 * Decides which services in a pairing response are not installed yet and summarizes them. find
 * runs onlyAdditions first, then turns each surviving Xtream, CloudTV and Emby entry into an
 * Addition whose id starts with its kind. signature and names then reduce that list to a short
 * hash and a list of display names.
 */
package com.solrivia.app.data.portal

import com.solrivia.app.data.accounts.CloudTvAccount
import com.solrivia.app.data.provider.PairResponse
import java.security.MessageDigest

object PortalAdditionsFinder {

    fun find(
        response: PairResponse,
        xtreamKeyOf: (server: String, username: String) -> String?,
        installedXtreamKeys: Set<String>,
        installedCloudTv: List<CloudTvAccount>,
        hasEmby: Boolean
    ): List<Addition> {
        val filtered = onlyAdditions(response, xtreamKeyOf, installedXtreamKeys, installedCloudTv, hasEmby)
        val out = mutableListOf<Addition>()
        filtered.xtreams.forEach { x ->
            out += Addition(
                id = "xtream|${xtreamKeyOf(x.server, x.username)}",
                name = serviceName(x.label, response.name)
            )
        }
        filtered.cloudtvs.forEach { c ->
            out += Addition(
                id = "cloudtv|${c.serviceId}|${c.productId}|${c.username}",
                name = serviceName(c.label, response.name)
            )
        }
        filtered.emby?.let { e ->
            out += Addition(id = "emby|${e.serverUrl.trim()}|${e.username.trim()}", name = "Emby")
        }
        return out.toList()
    }

    /** Return a response containing only the services that aren't installed yet. */
    fun onlyAdditions(
        response: PairResponse,
        xtreamKeyOf: (server: String, username: String) -> String?,
        installedXtreamKeys: Set<String>,
        installedCloudTv: List<CloudTvAccount>,
        hasEmby: Boolean
    ): PairResponse {
        val xtreams = response.allXtreams().filter {
            // An Xtream entry survives only with a username, a password and a non-null key that is
            // not installed yet; a null key drops it.
            it.username.isNotBlank() && it.password.isNotBlank() &&
                xtreamKeyOf(it.server, it.username)?.let { key -> key !in installedXtreamKeys } == true
        }
        val cloudtvs = response.cloudtvs.filter { c ->
            c.serviceId.isNotBlank() && c.username.isNotBlank() && c.password.isNotBlank() &&
                installedCloudTv.none {
                    // A productId of zero or less on either side acts as a wildcard, so an
                    // installed account with productId 0 blocks every incoming entry with the same
                    // serviceId.
                    it.serviceId == c.serviceId && (c.productId <= 0 || it.productId <= 0 || it.productId == c.productId)
                }
        }
        // Emby is offered only when none is installed and the response has a server URL.
        val emby = response.emby?.takeIf { !hasEmby && it.serverUrl.isNotBlank() }
        // The single xtream entry is already merged into xtreams by allXtreams()
        return response.copy(xtream = null, xtreams = xtreams, emby = emby, cloudtvs = cloudtvs)
    }

    fun signature(additions: List<Addition>): String {
        // Sorting makes the signature independent of the order of the additions.
        val raw = additions.map { it.id }.sorted().joinToString("\n")
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
        // Keeps the first 12 of the 32 digest bytes, giving a 24-character lowercase hex string.
        return digest.take(12).joinToString("") { "%02x".format(it) }
    }

    /**
     * Duplicate names collapse into one, and the order of first appearance is kept.
     */
    fun names(additions: List<Addition>): List<String> =
        additions.map { it.name }.distinct()

    /**
     * Falls back to the portal name when the label is blank, cuts the result to 64 characters, and
     * uses "TV service" if both are blank.
     */
    private fun serviceName(label: String, portalName: String): String =
        label.ifBlank { portalName }.take(64).ifBlank { "TV service" }

    data class Addition(val id: String, val name: String)
}
