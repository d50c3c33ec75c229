/*
 * Builds Emby account keys from a SHA-256 digest cut to its first 8 bytes, each printed as two
 * lowercase hex digits, giving 16 characters.
 */
package com.solrivia.app.data.accounts

import java.security.MessageDigest

internal fun sha16(input: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray())
    return digest.take(8).joinToString("") { "%02x".format(it) }
}

val EmbyAccount.key: String get() = sha16("emby|$serverUrl|$userId")
