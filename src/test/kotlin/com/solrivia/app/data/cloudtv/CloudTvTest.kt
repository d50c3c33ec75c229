/*
 * Runs CloudTV flows end to end. CloudTvBootstrap resolves an account from a user name and
 * password, and the helpers build a CloudTvConfig, a CloudTvNativeSession per box id and a
 * CloudTvLiveSource from them. The tests read categories, channels and guide data, sync a
 * favourite with a chosen profile, hit and clear the plan's screen limit, schedule and delete a
 * recording, and check that a wrong password is refused. StandIns.ensure runs before each test.
 */
package com.solrivia.app.data.cloudtv

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.solrivia.app.data.accounts.AccountsStore
import com.solrivia.app.data.accounts.CloudTvAccount
import com.solrivia.app.data.favorites.FavoriteChannel
import com.solrivia.app.data.favorites.FavoritesStore
import com.solrivia.app.data.live.CloudTvLiveSource
import com.solrivia.app.data.sync.SyncClock
import com.solrivia.app.testing.StandIns
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A CloudTV account against the stand-in hosts. */
@RunWith(RobolectricTestRunner::class)
class CloudTvTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }
    private val http = OkHttpClient()
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope that the live
     * sources and the favourites sync share.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Before
    fun standIns() = StandIns.ensure()

    private fun account(user: String, pass: String) =
        runBlocking { CloudTvBootstrap(http, json).resolve("4711", 0, user, pass) }

    private fun config(a: CloudTvAccount) = CloudTvConfig(a.cdnBase, a.ims, a.cms, a.crm, a.productId, a.akamaiKey)

    /**
     * The box id lambda fixes which device a session presents, so sessions built with different
     * ids show up as different devices.
     */
    private fun session(a: CloudTvAccount, box: String) =
        CloudTvNativeSession(http, json, a, { box }, "Robolectric", "tv", "0.1.54")

    /**
     * Each source gets its own CloudTvClient, its own guide, catch-up and recording stores under
     * the cache dir keyed by the account, and a provider that always returns the given session.
     */
    private fun source(a: CloudTvAccount, session: CloudTvNativeSession): CloudTvLiveSource {
        val client = CloudTvClient(http, json, config(a))
        return CloudTvLiveSource(
            a, client, json,
            CloudTvEpgStore(context.cacheDir, a.key),
            CloudTvCatchupStore(context.cacheDir, a.key),
            CloudTvRecordings(http, json, client, config(a), a.webApiLocation, a.userId, a.password),
            { session },
            scope,
        )
    }

    @Test
    fun bootstrapListsChannelsAndTheGuide() = runBlocking {
        val a = account("viewer.one", "tv-pass1")
        assertEquals(41, a.productId)
        val src = source(a, session(a, "ctv-test-guide"))
        assertEquals(listOf("News", "Entertainment", "Sport"), src.categories().map { it.name })
        val news = src.channels("1")
        assertTrue(news.any { it.streamId == 5001 && it.tvArchive == 1 })
        val now = System.currentTimeMillis()
        // nowPlayingTitles is keyed by channel id, and 5001 must have something airing at now.
        assertTrue(5001 in src.nowPlayingTitles(listOf(5001, 5003), now))
        val row = src.shortEpg(5001, 2)
        assertTrue(row[0].startMs <= now && now < row[0].stopMs)
        // Playing leases this box's screen and signs the URL.
        assertTrue("hdnts=" in src.streamUrl(news.first { it.streamId == 5001 }))
        session(a, "ctv-test-guide").signOut()
    }

    @Test
    fun aChosenProfileSyncsAFavourite() = runBlocking {
        val a = account("viewer.one", "tv-pass1")
        val accounts = AccountsStore(context, json)
        accounts.upsertCloudTv(a)
        // deviceClock is fixed at 5 000 ms, so the store's sync clock does not follow real time.
        val favorites = FavoritesStore(context, json, SyncClock(deviceClock = { 5_000L }))
        val profiles = CloudTvProfiles(http, json, config(a), a.userId, a.password, CloudTvUserObject(http, json))
        val src = source(a, session(a, "ctv-test-fav"))
        // The channel list is loaded before the sync is built, because the lookup below goes
        // through ctChannelIfLoaded.
        src.channels(null)
        val sync = CloudTvFavoritesSync(accounts, favorites, scope, { profiles }, {
            object : CloudTvFavoritesSync.ChannelLookup {
                override suspend fun row(channelId: Int) = src.ctChannelIfLoaded(channelId)
            }
        })
        // The cast fails the test unless ensureProfile asks for a profile to be picked. Choosing
        // Main then brings its remote favourite 5001 into the local list.
        val check = sync.ensureProfile(a.key) as CloudTvFavoritesSync.ProfileCheck.NeedsPick
        val main = check.profiles.first { it.name == "Main" }
        assertTrue(sync.choose(a.key, main))
        assertTrue(favorites.currentChannels().any { it.accountKey == a.key && it.streamId == 5001 })

        favorites.setChannelFavorite(FavoriteChannel(a.key, 5003, "Lantern Drama", num = 3), true)
        // sync pushes the new local favourite, and the profile document is fetched again to read
        // it on the remote side.
        sync.sync(a.key)
        val remote = profiles.favoritesIn(profiles.fetchDoc()!!, main.id)!!.mapNotNull { profiles.channelIdOf(it) }
        assertTrue(5003 in remote)
        // A removal on this side wins the next round.
        favorites.setChannelFavorite(FavoriteChannel(a.key, 5003, "Lantern Drama", num = 3), false)
        sync.sync(a.key)
        assertFalse(5003 in profiles.favoritesIn(profiles.fetchDoc()!!, main.id)!!.mapNotNull { profiles.channelIdOf(it) })
    }

    @Test
    fun aFullPlanIsFreedByRemovingADevice() = runBlocking {
        val a = account("solo-user", "solo.pass")
        // Another box takes the plan's single screen.
        val other = session(a, "ctv-test-other")
        // Every other device is cleared first, so this box is alone on the account when hold takes
        // the single screen.
        other.otherDevices().forEach { other.removeDevice(it.uuid) }
        other.hold()

        val mine = session(a, "ctv-test-mine")
        val src = source(a, mine)
        val channel = src.channels(null).first()
        // fail returns Unit, so return@runBlocking gives the try branch type Nothing, and limit is
        // typed as the caught DeviceLimitException.
        val limit = try {
            src.streamUrl(channel)
            fail("the plan's screen limit was not reached")
            return@runBlocking
        } catch (e: DeviceLimitException) {
            e
        }
        // The exception carries the plan's limit and the devices holding it, and that is how the
        // other box's id is found for removal.
        assertEquals(1, limit.limit)
        assertEquals(listOf("ctv-test-other"), limit.devices.map { it.uuid })
        src.removeRegisteredDevice("ctv-test-other")
        // With the other device removed, the same channel now gets a URL.
        assertTrue(src.streamUrl(channel).startsWith("http"))
        mine.signOut()
    }

    @Test
    fun aCloudRecordingIsScheduledAndDeleted() = runBlocking {
        val a = account("viewer.one", "tv-pass1")
        val src = source(a, session(a, "ctv-test-rec"))
        val channel = src.channels(null).first { it.streamId == 5002 }
        // The second entry of the two-entry guide, the programme after the current one, is the one
        // to record.
        val next = src.guideEpg(5002, 2)!![1]
        assertTrue(src.scheduleRecording(channel, next).ok)

        val recordings = CloudTvRecordings(http, json, CloudTvClient(http, json, config(a)), config(a),
            a.webApiLocation, a.userId, a.password)
        // utStart is in seconds and sits 120 s before the programme start. For example, a startMs
        // of 3_600_000 expects 3_600 - 120 = 3_480.
        val row = recordings.list().scheduled.first { it.channelId == 5002 && it.utStart == next.startMs / 1000 - 120 }
        // Deleting by pvrId must remove that row from the scheduled list.
        assertTrue(recordings.delete(row.pvrId))
        assertTrue(recordings.list().scheduled.none { it.pvrId == row.pvrId })
    }

    @Test
    fun aWrongPasswordIsRefused() = runBlocking {
        try {
            // Any exception is caught here, and isCloudTvRefusal must classify it as a refusal.
            CloudTvBootstrap(http, json).resolve("4711", 0, "viewer.one", "wrong-pass")
            fail("a wrong password was accepted")
        } catch (e: Exception) {
            assertTrue(isCloudTvRefusal(e))
        }
    }
}
