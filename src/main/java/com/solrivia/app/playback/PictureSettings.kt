package com.solrivia.app.playback

import java.security.MessageDigest
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * A saved [PictureMode] default plus per-channel overrides, stored as a JSON string
 * ([encode] / [decode]). A channel's override wins over the global default. Channels are keyed by a
 * SHA-256 hash of the account and stream id, not the raw account. A bad blob decodes to defaults.
 */
@Serializable
data class PictureSettings(
    val default: String = PictureMode.FIT.key,
    val channels: Map<String, String> = emptyMap(),
) {
    /** The saved global default, or [PictureMode.FIT] if it's a mode name we no longer know. */
    val defaultMode: PictureMode
        get() = PictureMode.fromKey(default) ?: PictureMode.FIT

    /** This channel's override, or null if it follows the global default. */
    fun channelOverride(account: String, streamId: Int): PictureMode? =
        PictureMode.fromKey(channels[channelKey(account, streamId)])

    /** The mode to render for this channel: its override if set, else the global default. */
    fun resolve(account: String, streamId: Int): PictureMode =
        channelOverride(account, streamId) ?: defaultMode

    /** Sets this channel's override, or clears it (back to the global default) when [mode] is null. */
    fun withChannel(account: String, streamId: Int, mode: PictureMode?): PictureSettings {
        val key = channelKey(account, streamId)
        // Clearing a channel that has no override leaves the map unchanged.
        return copy(channels = if (mode == null) channels - key else channels + (key to mode.key))
    }

    fun encode(): String = json.encodeToString(serializer(), this)

    companion object {
        // Extra fields in a stored blob are skipped instead of failing the whole decode.
        private val json = Json { ignoreUnknownKeys = true }

        // Null returns defaults without parsing, and malformed JSON also falls back to defaults.
        fun decode(value: String?): PictureSettings =
            runCatching { json.decodeFromString(serializer(), value ?: return PictureSettings()) }
                .getOrDefault(PictureSettings())

        // The separator keeps account "a1" with stream 2 and account "a" with stream 12 from
        // hashing the same input, since both would otherwise read "a12".
        private fun channelKey(account: String, streamId: Int): String {
            // NUL separates the account from the stream id inside the hashed input
            val bytes = MessageDigest.getInstance("SHA-256").digest("$account\u0000$streamId".toByteArray())
            // Each of the 32 digest bytes becomes two lowercase hex digits, so every key is 64
            // characters.
            return bytes.joinToString("") { "%02x".format(it) }
        }
    }
}
