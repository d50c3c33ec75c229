/*
 * Checks favourite-channel sync in both directions through the portal's sync endpoint. The test
 * stores a verified Xtream account, binds the portal with device token dt-living-room and adds a
 * favourite. It then polls as a second device, dt-bedroom, through bedroom() until that favourite
 * appears, and pushes a changed copy as that device. Finally it marks the app foreground and waits
 * until the new favourite shows up locally.
 */
package com.solrivia.app.data.sync

import androidx.test.core.app.ApplicationProvider
import com.solrivia.app.App
import com.solrivia.app.data.favorites.FavoriteChannel
import com.solrivia.app.data.portal.PortalBinding
import com.solrivia.app.getAppGraph
import com.solrivia.app.testing.StandIns
import com.solrivia.app.testing.awaitMain
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A favourite added on this TV reaches the portal's sync (stubs/sites/portal.py) through
 * the graph's change trigger, and one pushed by another TV of the same customer comes back.
 */
@RunWith(RobolectricTestRunner::class)
class SyncRoundTripTest {
    private val http = OkHttpClient()

    /** What the other TV (dt-bedroom) sees after pushing [favChannels]. */
    private fun bedroom(favChannels: List<JsonObject> = emptyList()): JsonObject {
        val push = buildJsonObject {
            put("token", "dt-bedroom")
            put("favChannels", JsonArray(favChannels))
        }
        val req = Request.Builder().url("https://portal.example/sync")
            .post(push.toString().toRequestBody("application/json".toMediaType())).build()
        // use closes the response, and body!! fails if the portal returns no body.
        return http.newCall(req).execute().use { kotlinx.serialization.json.Json.parseToJsonElement(it.body!!.string()).jsonObject }
    }


    @Test
    fun aFavouriteTravelsToTheOtherTvAndBack() {
        StandIns.ensure()
        val graph = getAppGraph(ApplicationProvider.getApplicationContext<App>())
        val acc = runBlocking {
            graph.xtream.verify(StandIns.XTREAM_PANEL, "demo", "demo-pass").also {
                graph.accounts.upsertXtream(it)
                graph.portal.save(
                    PortalBinding("demo_portal", "https://portal.example", deviceToken = "dt-living-room",
                        customerRef = "CUST-1001", ownedAccountKeys = listOf(it.key)),
                )
                // No sync call follows, so the push has to happen on its own; the polling below
                // waits for it.
                graph.favorites.setChannelFavorite(FavoriteChannel(it.key, 101, "Harbour News 24"), true)
            }
        }
        var pushed: JsonObject? = null
        // Each poll posts as dt-bedroom with an empty favChannels list and reads the response. It
        // stops at an entry whose streamId is 101 and whose accountKey matches.
        awaitMain("the push") {
            pushed = bedroom()["favChannels"]!!.jsonArray.map { it.jsonObject }
                .firstOrNull { it["streamId"]!!.jsonPrimitive.int == 101 && it["accountKey"]!!.jsonPrimitive.content == acc.key }
            pushed != null
        }
        // Map plus keeps the pulled entry's other fields and replaces only streamId, now 102, and
        // name.
        bedroom(listOf(JsonObject(pushed!! + mapOf("streamId" to JsonPrimitive(102), "name" to JsonPrimitive("Harbour Sport 1")))))
        // Coming back to the foreground syncs again.
        graph.setCloudTvForeground(true)
        // Succeeds once the local favourites contain stream 102 for the same account.
        awaitMain("the pull") { runBlocking { graph.favorites.channels.first() }.any { it.streamId == 102 && it.accountKey == acc.key } }
    }
}
