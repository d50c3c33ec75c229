package com.solrivia.app.data.signin

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * The built-in sign-in options bundled with this build as the `signin.json` asset.
 *
 * When nothing is bundled, [config] stays null and remote updates are ignored, so a remote
 * config can refresh an existing built-in config but never create one.
 *
 * @param builtIn the config read from the bundled asset, or null if absent or malformed.
 * @param stored a previously persisted remote config (`null` if none); a usable stored value
 *   takes precedence over [builtIn].
 * @param json the [Json] instance used for decoding and encoding.
 * @param persist writes a newly applied remote config JSON to storage for the next launch.
 */
class BuiltInSignIn(
    private val builtIn: SignInConfig?,
    stored: String?,
    private val json: Json,
    private val persist: (String) -> Unit,
) {
    /**
     * A stored value is validated like the asset; if it is malformed or has no usable entries, the
     * built-in config is used instead.
     */
    private val state = MutableStateFlow(
        // Without a built-in config there is nothing to override.
        if (builtIn != null && stored != null) decode(stored) ?: builtIn else builtIn,
    )

    /**
     * The current sign-in config, or null when this build bundles none.
     */
    val config: StateFlow<SignInConfig?> = state.asStateFlow()

    /**
     * Applies a remotely fetched config [block] if it is usable and differs from the current
     * value, then persists it. Ignored when the build has no built-in config.
     */
    fun applyRemote(block: JsonElement?) {
        builtIn ?: return
        if (block == null) return
        // A block that fails to decode leaves the current config and storage untouched.
        val remote = runCatching { json.decodeFromJsonElement<SignInConfig>(block) }.getOrNull() ?: return
        val usable = SignInConfig.usable(remote) ?: return
        // Comparing after normalization keeps an unchanged remote config from being rewritten to
        // storage on every fetch.
        if (usable == state.value) return
        state.value = usable
        // A failed write is swallowed after the state changed: this session keeps the new config,
        // while the next launch reads the previous stored value.
        runCatching { persist(json.encodeToString(usable)) }
    }

    private fun decode(text: String): SignInConfig? =
        runCatching { json.decodeFromString<SignInConfig>(text) }.getOrNull()?.let(SignInConfig::usable)

    /**
     * For version code 42 and no built-in config, cacheKey gives "42|"; a new version or bundled
     * config changes the key.
     */
    companion object {
        /** Name of the bundled asset holding the built-in config. */
        const val ASSET = "signin.json"

        /**
         * A cache key combining the app version code with the serialized built-in config
         * (empty when there is none).
         */
        fun cacheKey(versionCode: Int, builtIn: SignInConfig?, json: Json): String =
            "$versionCode|${builtIn?.let { json.encodeToString(it) }.orEmpty()}"

        /**
         * Reads the bundled asset and parses it with [parseBuiltIn]; a missing or unreadable
         * asset yields null.
         */
        fun readBuiltIn(context: Context, json: Json): SignInConfig? {
            val text = runCatching {
                context.assets.open(ASSET).use { it.readBytes().toString(Charsets.UTF_8) }
            }.getOrNull()
            return parseBuiltIn(text, json)
        }

        /**
         * Parses [text] into a usable config; null text, malformed JSON or a config with
         * nothing usable map to null.
         */
        fun parseBuiltIn(text: String?, json: Json): SignInConfig? =
            text?.let { runCatching { json.decodeFromString<SignInConfig>(it) }.getOrNull() }
                ?.let(SignInConfig::usable)
    }
}
