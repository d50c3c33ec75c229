/*
 * Hands the username and password to the client's sealCredentials and returns its nullable result
 * unchanged.
 */
package com.solrivia.app.data.emby

internal suspend fun authenticateDirectSealed(client: EmbyClient, username: String, password: String): String? = client.sealCredentials(username, password)
