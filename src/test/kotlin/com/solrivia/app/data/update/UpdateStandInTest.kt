/*
 * Runs UpdateManager with a real OkHttpClient after StandIns.ensure(). It switches the served
 * release by writing target/stubs-state/update.json, and deletes that file after each test. Each
 * step builds a fresh manager(). The tests check that only a build above the installed one is
 * offered and that a verified download matches the manifest's size. They also check that a blank
 * or non-matching sha256 is refused.
 */
package com.solrivia.app.data.update

import android.app.Application
import com.solrivia.app.core.AppJson
import com.solrivia.app.core.Outcome
import com.solrivia.app.testing.StandIns
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Updates against the stand-in update host (stubs/sites/updates.py): its release comes from
 * stubs/data/update.json (build 56) unless target/stubs-state/update.json replaces it.
 */
@RunWith(RobolectricTestRunner::class)
class UpdateStandInTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val release = File("target/stubs-state/update.json")

    @Before
    fun standIns() {
        StandIns.ensure()
        // Allows install requests in Robolectric so that downloadVerified can run.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    }

    @After
    fun backToTheDefaultRelease() {
        // Deleting the override restores the default release for the next test.
        release.delete()
    }

    private fun manager() = UpdateManager(app, OkHttpClient(), AppJson.json)

    @Test
    fun onlyABuildAboveTheInstalledOneIsOfferedAndNotForced() = runBlocking {
        val offered = (manager().check() as Outcome.Ok).value!!
        // Build 56 with its https APK URL is offered, but requires reports that it is not forced.
        assertEquals(56 to "https://updates.example/solrivia/solrivia-56.apk", offered.versionCode to offered.apkUrl)
        assertFalse(manager().requires(offered))
        // The download succeeds, and the file's length equals the size given in the manifest.
        val apk = (manager().downloadVerified(offered) as Outcome.Ok).value
        assertEquals(offered.size, apk.length())
        // An override with build 55, equal to the installed one, leaves nothing to offer.
        release.writeText("""{"versionCode": 55, "versionName": "0.1.54"}""")
        assertNull((manager().check() as Outcome.Ok).value)
    }

    @Test
    fun aManifestWithoutSha256OrAnApkThatDoesNotMatchItIsRefused() = runBlocking {
        release.writeText("""{"versionCode": 57, "versionName": "0.1.56", "sha256": ""}""")
        // A blank sha256 is rejected by check itself, before any download.
        assertEquals("Manifest has no sha256, refusing the update", (manager().check() as Outcome.Err).message)
        release.writeText("""{"versionCode": 57, "versionName": "0.1.56", "sha256": "${"0".repeat(64)}"}""")
        // A well-formed 64-character digest passes check, so the refusal comes at download time.
        val offered = (manager().check() as Outcome.Ok).value!!
        val refused = manager().downloadVerified(offered) as Outcome.Err
        assertEquals("APK checksum mismatch, aborting install", refused.message)
        // The rejected file must not be left in the cache's updates folder.
        assertFalse(File(app.cacheDir, "updates/update.apk").exists())
    }
}
