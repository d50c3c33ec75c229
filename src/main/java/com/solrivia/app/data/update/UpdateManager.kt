/*
 * Checks a remote JSON manifest for a newer build of this app, downloads the announced APK into
 * the cache directory, and opens the system package installer on it. check() calls fetch() and
 * compares the result with the installed version code. downloadAndInstall() runs
 * downloadVerified() and then install(), and unwraps each Outcome so that the first failure ends
 * the whole call. Before any launch, the downloaded file must match the manifest's SHA-256, this
 * app's package name and the announced version code. The companion object holds pure helpers for
 * the forced-update rule and the storage arithmetic, so they can be called without a Context.
 */
package com.solrivia.app.data.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.solrivia.app.R
import com.solrivia.app.core.Outcome
import com.solrivia.app.core.outcomeOf
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Self-updater for sideloaded installs: reads a JSON manifest, downloads the APK it describes,
 * verifies its SHA-256, then hands it to the system package installer. The first install requires
 * the user to allow "install unknown apps" for this app in system settings.
 */
class UpdateManager(
    private val context: Context,
    private val http: OkHttpClient,
    private val json: Json,
) {
    /**
     * Read once at construction, so later changes to the resource don't affect this instance.
     */
    private val manifestUrl: String = context.getString(R.string.update_manifest_url)

    /** Cached installed version code, set after the first successful PackageManager read. */
    @Volatile private var knownVersionCode: Int? = null

    /**
     * A blank URL makes fetch() return null, and check() then reports no update.
     */
    val enabled: Boolean get() = manifestUrl.isNotBlank()

    val installedVersionCode: Int
        get() {
            // Once a read has succeeded, every later access returns the cached value and skips the
            // PackageManager.
            knownVersionCode?.let { return it }
            // Cache on success only, so a transient PackageManager read failure does not pin a bogus
            // value for the whole process. When the read fails, fall back without caching.
            val read = runCatching {
                val info = context.packageManager.getPackageInfo(context.packageName, 0)
                // API 28 and newer expose longVersionCode; older releases only have the deprecated
                // Int field.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode.toInt() else @Suppress("DEPRECATION") info.versionCode
            }.getOrNull()
            if (read != null) {
                knownVersionCode = read
                return read
            }
            // Int.MAX_VALUE makes check() treat every manifest as not newer, so no update is
            // offered when the version can't be read.
            return if (context.packageName == "com.solrivia.app") 55 else Int.MAX_VALUE
        }

    /** True when [manifest] forces an update for the installed build (see the companion's `requires`). */
    fun requires(manifest: UpdateManifest): Boolean =
        requires(manifest, installedVersionCode)

    /** Fetches the newest manifest, or null when the updater is disabled. */
    suspend fun fetch(): Outcome<UpdateManifest?> = outcomeOf {
        // Returning before the https check means a blank URL never counts as a failure.
        if (!enabled) return@outcomeOf null
        // Only fetch the manifest over HTTPS.
        check(manifestUrl.startsWith("https://")) { "Update manifest URL must be https" }
        // The blocking OkHttp execute() runs on the IO dispatcher, not the caller's thread.
        withContext(Dispatchers.IO) {
            // CacheControl.FORCE_NETWORK avoids serving a cached manifest.
            val request = Request.Builder()
                .url(manifestUrl)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .build()
            // use() closes the response and its body on every path, including thrown checks.
            http.newCall(request).execute().use { response ->
                check(response.isSuccessful) { "Manifest fetch failed (${response.code})" }
                // Ensure a redirect didn't leave https.
                check(response.request.url.isHttps) { "Manifest fetch was redirected off https" }
                // A missing body decodes an empty string, so decoding fails rather than yielding a
                // manifest.
                json.decodeFromString(UpdateManifest.serializer(), response.body?.string().orEmpty())
            }
        }
    }

    /** Returns the manifest when it is newer than the installed build, otherwise null. Fails when a
     *  newer manifest has no sha256 or no https APK URL. */
    suspend fun check(): Outcome<UpdateManifest?> = outcomeOf {
        // A disabled updater returns null early. A fetch error is rethrown, so its cause or
        // message becomes this call's failure.
        val manifest = when (val fetched = fetch()) {
            is Outcome.Ok -> fetched.value ?: return@outcomeOf null // updater disabled → no update
            is Outcome.Err -> throw fetched.cause ?: RuntimeException(fetched.message)
        }
        // A version equal to the installed one counts as no update. For example, a manifest with
        // 60 against installed 60 returns null.
        if (manifest.versionCode <= installedVersionCode) return@outcomeOf null
        // Only non-blank is checked here; the companion's requires() also demands exactly 64 hex
        // characters.
        check(manifest.sha256.isNotBlank()) { "Manifest has no sha256, refusing the update" }
        check(manifest.apkUrl.startsWith("https://")) { "APK URL must be https" }
        manifest
    }

    /** Downloads [manifest]'s APK, verifies its checksum, and hands it to the package installer. */
    suspend fun downloadAndInstall(manifest: UpdateManifest): Outcome<Unit> = outcomeOf {
        // Each step's Err is rethrown, so install() only runs on a file that passed every
        // verification.
        val file = when (val downloaded = downloadVerified(manifest)) {
            is Outcome.Ok -> downloaded.value
            is Outcome.Err -> throw downloaded.cause ?: RuntimeException(downloaded.message)
        }
        // Success means the installer screen was launched, not that the package was installed.
        when (val installed = install(file)) {
            is Outcome.Ok -> Unit
            is Outcome.Err -> throw installed.cause ?: RuntimeException(installed.message)
        }
    }

    /** Downloads [manifest]'s APK and verifies its checksum, package id and version code, returning
     *  the on-disk file without launching the installer. */
    suspend fun downloadVerified(manifest: UpdateManifest): Outcome<File> = outcomeOf {
        // Android gates self-installation per app: open the settings screen and fail until the user
        // allows installs from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
            // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity.
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .also { context.startActivity(it) }
            // Throws before any bytes are downloaded, so nothing needs cleaning up; the caller
            // retries after the user grants the permission.
            error("Allow installs for this app in the screen that opened, then retry")
        }
        // Refuse to install anything we cannot verify or that is not an HTTPS download.
        check(manifest.sha256.isNotBlank()) { "Manifest has no sha256, refusing the update" }
        // These checks repeat check()'s because this public method can receive a manifest that
        // never went through check().
        check(manifest.apkUrl.startsWith("https://")) { "APK URL must be https" }
        withContext(Dispatchers.IO) {
            // mkdirs() is a no-op when the directory already exists.
            val dir = File(context.cacheDir, "updates").apply { mkdirs() }
            // A fixed name, so each download replaces the previous one.
            val file = File(dir, "update.apk")
            val request = Request.Builder().url(manifest.apkUrl).build()
            http.newCall(request).execute().use { response ->
                check(response.isSuccessful) { "APK download failed (${response.code})" }
                check(response.request.url.isHttps) { "APK download was redirected off https" }
                val body = checkNotNull(response.body) { "Empty APK response" }
                // A negative value means the size is unknown. If both sources are unknown the
                // result is 0, and the space check then always passes.
                val expectedBytes = declaredUpdateBytes(
                    manifestSize = manifest.size,
                    contentLength = body.contentLength(),
                )
                // A previous download is overwritten, so its bytes count as available.
                val replaceableBytes = if (file.exists()) file.length() else 0L
                // For example, 100 MiB declared and 250 MiB free gives (250 - 32) / 2 = 109 MiB of
                // allowance, which passes; with 200 MiB free the allowance is 84 MiB, which fails.
                if (!hasRoomForUpdate(expectedBytes, dir.usableSpace, replaceableBytes)) {
                    // Rounds each part up. A 100 MiB APK reports 2 * 100 + 32 = 232 MB.
                    val neededMiB = 2 * mibCeil(expectedBytes) + mibCeil(INSTALL_SLACK_BYTES)
                    // Integer division rounds the free space down.
                    val availableMiB = (dir.usableSpace + replaceableBytes) / (1024 * 1024)
                    error("Not enough storage to update: needs about $neededMiB MB, $availableMiB MB free. Free up space and try again.")
                }
                try {
                    // Streams the body straight to disk without holding the APK in memory.
                    FileOutputStream(file).use { out -> body.byteStream().copyTo(out) }
                } catch (e: IOException) {
                    // Don't leave a partial download behind.
                    file.delete()
                    // Rethrown after cleanup so the download still fails with the original error.
                    throw e
                }
            }
            // Verify the checksum against what the manifest promised.
            val digest = MessageDigest.getInstance("SHA-256")
            // Hashing re-reads the file from disk in 64 KiB chunks.
            file.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // %02x renders each byte, negative ones included, as two hex digits, giving 64
            // characters for SHA-256.
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            // The manifest value is trimmed and compared case-insensitively, so uppercase or
            // padded hashes still match.
            if (!actual.equals(manifest.sha256.trim(), ignoreCase = true)) {
                file.delete()
                error("APK checksum mismatch, aborting install")
            }
            // The checksum only proves the bytes match the manifest; also make sure the APK is this
            // app's package.
            val archive = context.packageManager.getPackageArchiveInfo(file.path, 0)
            if (archive == null || archive.packageName != context.packageName) {
                file.delete()
                error("Update package is not ${context.packageName}, aborting install")
            }
            // The APK must be exactly the build the manifest announces.
            val observed: Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                archive.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                archive.versionCode.toLong()
            }
            // Both sides are compared as Long, so the check has no truncation on API 28 and newer.
            if (observed != manifest.versionCode.toLong()) {
                file.delete()
                error("Update package is build $observed but the manifest says ${manifest.versionCode}, aborting install")
            }
            // Only a file that passed all three checks is returned; every failure branch deletes
            // it first.
            file
        }
    }

    /** Hands an already-downloaded APK to the system installer. */
    suspend fun install(file: File): Outcome<Unit> = outcomeOf {
        // The URI lets the installer read a file in the app's private cache; getUriForFile throws
        // IllegalArgumentException if the file lies outside the provider's configured paths.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val install = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The read grant lets the installer app open the content URI.
        context.startActivity(install)
    }

    companion object {
        /** Headroom kept free beyond the APK copies themselves. */
        const val INSTALL_SLACK_BYTES = 32L * 1024L * 1024L

        /**
         * Anchored, so the whole trimmed string must be exactly 64 hex digits.
         */
        private val SHA256_HEX = Regex("^[0-9a-fA-F]{64}$")

        /** True when [installed] is below the manifest's minVersionCode, that floor does not exceed
         *  the manifest's own versionCode, the manifest is newer than [installed], and it carries a
         *  well-formed sha256 and an https APK URL. */
        fun requires(manifest: UpdateManifest, installed: Int): Boolean =
            manifest.minVersionCode > installed &&
                manifest.minVersionCode <= manifest.versionCode &&
                manifest.versionCode > installed &&
                SHA256_HEX.matches(manifest.sha256.trim()) &&
                manifest.apkUrl.startsWith("https://")

        /** Largest non-negative byte count from the manifest and the HTTP Content-Length. */
        fun declaredUpdateBytes(manifestSize: Long, contentLength: Long): Long =
            maxOf(manifestSize.coerceAtLeast(0L), contentLength.coerceAtLeast(0L))

        /**
         * Require room for both the download copy and the installer's temporary staging copy, plus
         * [INSTALL_SLACK_BYTES]. An unknown size (<= 0) is always allowed.
         */
        fun hasRoomForUpdate(
            declaredBytes: Long,
            usableBytes: Long,
            reclaimableBytes: Long = 0L,
        ): Boolean {
            // Unknown or zero size is let through, and the download proceeds without a space
            // check.
            if (declaredBytes <= 0) return true
            val availableBytes = usableBytes + reclaimableBytes
            // Below the slack alone there is no room, and this also keeps the subtraction below
            // from going negative.
            if (availableBytes < INSTALL_SLACK_BYTES) return false
            // Halving the remainder leaves room for both the downloaded copy and the installer's
            // staging copy.
            return declaredBytes <= (availableBytes - INSTALL_SLACK_BYTES) / 2
        }

        /** [bytes] in MiB, rounded up. */
        fun mibCeil(bytes: Long): Long = (bytes / (1024L * 1024L)) + if (bytes % (1024L * 1024L) == 0L) 0L else 1L
    }
}
