/*
 * Tests UpdateManager with fakeHttp. manager() serves the given APK bytes for any path ending in
 * .apk and the encoded manifest for every other request. The first test covers which manifests are
 * offered and when an update is required. The second shows that an APK whose checksum differs from
 * the manifest is refused and removed from the cache.
 */
package com.solrivia.app.data.update

import android.app.Application
import com.solrivia.app.core.AppJson
import com.solrivia.app.core.Outcome
import com.solrivia.app.testing.Canned
import com.solrivia.app.testing.fakeHttp
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateManagerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * 64 hex characters, the length of a SHA-256 hex digest.
     */
    private val sha = "ab".repeat(32)

    private fun manager(manifest: UpdateManifest, apk: ByteArray = ByteArray(0)) = UpdateManager(
        app,
        fakeHttp { req ->
            if (req.url.encodedPath.endsWith(".apk")) Canned(200, apk)
            else Canned(200, AppJson.json.encodeToString(UpdateManifest.serializer(), manifest))
        },
        AppJson.json,
    )

    @Test
    fun onlyANewerBuildIsOfferedAndAFloorAboveTheInstalledBuildForcesIt() = runBlocking {
        val newer = UpdateManifest(56, "0.1.55", "https://updates.example/app.apk", sha, 1_000, minVersionCode = 56)
        val um = manager(newer)
        // The installed build reads as 55 in this setup, so 56 counts as newer.
        assertEquals(55, um.installedVersionCode)
        val offered = (um.check() as Outcome.Ok).value!!
        assertEquals("0.1.55", offered.versionName)
        // minVersionCode 56 is above the installed 55, so the update is forced.
        assertTrue(um.requires(offered))
        // A floor equal to the installed build does not force the update, and neither does a
        // sha256 that is not hex.
        assertFalse(UpdateManager.requires(newer.copy(minVersionCode = 55), 55))
        assertFalse(UpdateManager.requires(newer.copy(sha256 = "not-hex"), 55))
        // A versionCode equal to the installed one yields Ok(null), meaning no offer.
        assertNull((manager(newer.copy(versionCode = 55)).check() as Outcome.Ok).value)
        // A plain http APK URL makes check return Err.
        assertTrue(manager(newer.copy(apkUrl = "http://updates.example/app.apk")).check() is Outcome.Err)
    }

    @Test
    fun anApkThatDoesNotMatchTheSha256IsRefusedAndDeleted() = runBlocking {
        // Allows install requests in Robolectric's package manager for this test.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val manifest = UpdateManifest(56, "0.1.55", "https://updates.example/app.apk", sha, 4)
        // Four bytes match the declared size of 4 but not the manifest's sha256.
        val result = manager(manifest, apk = byteArrayOf(1, 2, 3, 4)).downloadVerified(manifest)
        assertEquals("APK checksum mismatch, aborting install", (result as Outcome.Err).message)
        // The rejected download must not remain at updates/update.apk in the cache directory.
        assertFalse(File(app.cacheDir, "updates/update.apk").exists())
    }
}
