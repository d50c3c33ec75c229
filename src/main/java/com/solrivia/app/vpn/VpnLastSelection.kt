package com.solrivia.app.vpn

/**
 * Pure helpers for parsing the persisted "last selection" label and choosing the
 * location to restore.
 *
 * The label format is provider + [LABEL_SEPARATOR] + location, parsed through
 * [splitLastSelection].
 */
private const val LABEL_SEPARATOR = ""

fun splitLastSelection(label: String): Pair<String, String?>? {
    val provider = label.substringBefore(LABEL_SEPARATOR).trim()
    if (provider.isEmpty()) return null
    val location = label.substringAfter(LABEL_SEPARATOR, "").trim().takeIf { it.isNotEmpty() }
    return provider to location
}

/**
 * Restore the last-selected location: an exact name match first, then a
 * case-insensitive one. Without a saved location, a single-location provider
 * restores its lone location, otherwise a "Default" or server-named one.
 */
fun pickLastLocation(
    serverName: String,
    locationName: String?,
    locations: List<VpnLocation>,
): VpnLocation? = if (locationName != null) {
    locations.firstOrNull { it.name == locationName }
        ?: locations.firstOrNull { it.name.equals(locationName, ignoreCase = true) }
} else {
    locations.singleOrNull()
        ?: locations.firstOrNull { it.name.equals("Default", true) || it.name.equals(serverName, true) }
}

/**
 * Prefill the login dialog. A saved provider login shows its username with an
 * empty password. Otherwise the app's own credentials prefill both.
 */
fun loginPrefill(
    saved: com.solrivia.app.vpn.VpnLogin?,
    ownUsername: String,
    ownPassword: String,
): Pair<String, String> = when {
    saved != null && saved.username.isNotBlank() -> saved.username to ""
    ownUsername.isNotBlank() -> ownUsername.trim() to ownPassword
    else -> "" to ""
}
