package com.solrivia.app.data.accounts

import kotlinx.serialization.Serializable

/**
 * A stored Xtream Codes account. The credentials are all that is stored; [base] and [key]
 * are derived from them.
 *
 * Holds the password in plain text.
 *
 * @property liveFormat preferred live container, "ts" by default.
 * @property allowedLiveFormats live output formats allowed for this account; empty by default.
 * @property label optional user-chosen title shown instead of the raw username; "" shows the
 *   username. Not part of [key].
 * @property catalogKey optional grouping name; "" by default. Not part of [key].
 */
@Serializable
data class XtreamAccount(
    val server: String,
    val username: String,
    val password: String,
    val liveFormat: String = "ts",
    val allowedLiveFormats: List<String> = emptyList(),
    val label: String = "",
    val catalogKey: String = ""
) {
    /** [server] without trailing slashes. */
    val base: String get() = server.trimEnd('/')

    /** Identity derived from [base] + [username] (see [sha16]). */
    val key: String get() = sha16("$base|$username")

    /** Human-readable name for this account: [label], or [username] when the label is blank. */
    val displayName: String get() = label.ifBlank { username }

    /**
     * Built from base, so a trailing slash on server does not change the key: server "srv/",
     * username "u", kind "vod", id 42 give "xc:vod:srv:u:42". Only kinds "vod" and "ep" match
     * resumeKeyPrefixes; label and password never affect it.
     */
    fun resumeKey(kind: String, id: Int): String = "xc:$kind:$base:$username:$id"

    /** Resume-key prefixes for this account's VOD and series-episode entries. */
    fun resumeKeyPrefixes(): List<String> = listOf("xc:vod:$base:$username:", "xc:ep:$base:$username:")
}
