/*
 * Groups a binding string with a list of display names and a signature string.
 */
package com.solrivia.app.data.portal

data class PortalAdditions(
    val binding: String,
    val names: List<String>,
    val signature: String
)
