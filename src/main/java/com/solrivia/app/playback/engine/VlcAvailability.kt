package com.solrivia.app.playback.engine

/**
 * Whether LibVLC can be used on this device. Its native code is only
 * shipped for arm64-v8a and armeabi-v7a.
 */
object VlcAvailability {

    /**
     * True when the native library exists ([soExists]) and the device
     * supports one of those ABIs.
     */
    fun supported(abis: List<String>, soExists: Boolean): Boolean =
        soExists && abis.any { it == "arm64-v8a" || it == "armeabi-v7a" }
}
