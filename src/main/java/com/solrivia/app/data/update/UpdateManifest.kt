package com.solrivia.app.data.update

import kotlinx.serialization.Serializable

/**
 * The update manifest: the newest build on offer and the APK that carries it. Every field has a
 * default, so a manifest missing a key still decodes; [UpdateManager] then refuses one without a
 * sha256 or an https [apkUrl].
 */
@Serializable
data class UpdateManifest(
    val versionCode: Int = 0,
    val versionName: String = "",
    val apkUrl: String = "",
    /** SHA-256 of the APK as 64 hex digits. */
    val sha256: String = "",
    /** APK size in bytes; 0 or less means unknown. */
    val size: Long = 0L,
    /** Installed builds below this must update before the app can be used. */
    val minVersionCode: Int = 0,
    val notes: String = "",
)
