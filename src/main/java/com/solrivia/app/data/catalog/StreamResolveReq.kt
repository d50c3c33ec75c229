/*
 * Serializable request payload holding three strings: portal id, panel and path.
 */
package com.solrivia.app.data.catalog

import kotlinx.serialization.Serializable

@Serializable internal data class StreamResolveReq(val portalId: String, val panel: String, val path: String)
