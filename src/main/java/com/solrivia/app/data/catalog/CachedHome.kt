/*
 * Serializable pairing of a home content snapshot with its revision number.
 */
package com.solrivia.app.data.catalog

import kotlinx.serialization.Serializable

@Serializable
data class CachedHome(val revision: Int, val content: HomeContent)
