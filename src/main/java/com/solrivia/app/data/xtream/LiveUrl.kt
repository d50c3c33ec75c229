/*
 * Exposes XtreamClient.enc as a plain (String) -> String URL transform.
 */
package com.solrivia.app.data.xtream

class LiveUrl(private val client: XtreamClient) : (String) -> String {
    override fun invoke(u: String): String = client.enc(u)
}
