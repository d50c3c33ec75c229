package com.solrivia.app.data.engine

import com.solrivia.app.playback.engine.EngineChoice
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The persisted per-account engine overrides.
 */
@Serializable
data class EngineOverrideData(
    /** accountKey -> account default. */
    val accounts: Map<String, String> = emptyMap(),
    /** accountKey -> (streamId as string -> token). */
    val channels: Map<String, Map<String, String>> = emptyMap(),
    /** accountKey -> (streamId as string -> auto-fallback memory). */
    val auto: Map<String, Map<String, AutoMemory>> = emptyMap(),
    /** VOD scope key -> that scope's overrides. */
    val vod: Map<String, VodScope> = emptyMap(),
) {

    fun withAccount(key: String, value: String): EngineOverrideData {
        val token = EngineChoice.normalize(value)
        // auto is never stored: it removes the account's key, so a missing entry and auto read the
        // same.
        val next = copy(
            accounts = if (token == "auto") accounts - key else accounts + (key to token),
        )
        // An account default of exo clears the account's auto-fallback records.
        return if (token == "exo") next.copy(auto = next.auto - key) else next
    }

    fun withChannel(key: String, streamId: Int, value: String): EngineOverrideData {
        // Stream keys are the decimal string of the id, so 42 is stored under "42"; every lookup
        // here builds the key the same way.
        val streamKey = streamId.toString()
        val token = EngineChoice.normalize(value)
        val account = (channels[key] ?: emptyMap()).toMutableMap()
        if (token == "auto") account.remove(streamKey) else account[streamKey] = token
        // An account left with no channel tokens is dropped rather than kept as an empty map.
        val nextChannels = if (account.isEmpty()) channels - key else channels + (key to account)
        // Every choice other than vlc discards the stream's recorded auto-fallback.
        return if (token == "vlc") {
            copy(channels = nextChannels)
        } else {
            copy(channels = nextChannels).withoutAuto(key, streamId)
        }
    }

    /** Record an auto fallback ONLY when that stream's effective choice is auto and its account
        default is not exo. Returns this unchanged otherwise. */
    fun withAuto(key: String, streamId: Int, memory: AutoMemory): EngineOverrideData {
        val effective = EngineChoice.normalize((channels[key] ?: emptyMap())[streamId.toString()])
        // Only an auto stream records a fallback; a pinned stream returns this same instance.
        if (effective != "auto") return this
        if (EngineChoice.normalize(accounts[key]) == "exo") return this
        val account = (auto[key] ?: emptyMap()) + (streamId.toString() to memory)
        return copy(auto = auto + (key to account))
    }

    fun withoutAuto(key: String, streamId: Int): EngineOverrideData {
        // Nothing recorded for the account means nothing to remove, so no copy is made.
        val account = auto[key] ?: return this
        val next = account.toMutableMap().apply { remove(streamId.toString()) }
        // The account entry goes once its last stream record is removed.
        return copy(auto = if (next.isEmpty()) auto - key else auto + (key to next))
    }

    /** Clear every entry stored under [key] in all four maps. */
    fun without(key: String) =
        copy(
            accounts = accounts - key,
            channels = channels - key,
            auto = auto - key,
            vod = vod - key,
        )

    /**
     * Sets the token of one item in [scope], or clears it when the token is auto. Any token other
     * than vlc also drops the scope's auto records for the item, for entries grouped under it, and
     * for [memberKeys].
     */
    fun withVodItem(
        scope: String,
        key: String,
        value: String,
        memberKeys: Set<String> = emptySet(),
    ): EngineOverrideData {
        val token = EngineChoice.normalize(value)
        val node = vod[scope] ?: VodScope()
        val items = node.items.toMutableMap()
        if (token == "auto") items.remove(key) else items[key] = token

        // vlc keeps the auto records; every other token removes the ones this item covers.
        val auto = if (token == "vlc") {
            node.auto
        } else {
            // This removes records grouped under this item, then the item's own record, then each
            // member key's record.
            node.auto
                .filterValues { it.group != key }
                .minus(key)
                .minus(memberKeys)
        }
        // The scope is created if absent, even when the result holds no items.
        return copy(vod = vod + (scope to node.copy(items = items, auto = auto)))
    }

    /**
     * The scope default. auto clears the default; exo also clears the auto list, every other
     * token keeps it.
     */
    fun withVodDefault(scope: String, value: String): EngineOverrideData {
        val token = EngineChoice.normalize(value)
        val node = vod[scope] ?: VodScope()
        // An auto default on a missing scope still stores an empty scope node.
        return copy(
            vod = vod + (
                scope to node.copy(
                    default = if (token == "auto") null else token,
                    auto = if (token == "exo") emptyMap() else node.auto,
                )
                ),
        )
    }

    /**
     * Auto-fallback memory for [itemKey] in [scope], stored with [groupKey] as its group.
     * Recorded only when the item (and the group, if given) is auto and the scope's default is
     * not exo (mirrors [withAuto]).
     */
    fun withVodAuto(
        scope: String,
        itemKey: String,
        groupKey: String?,
        memory: AutoMemory,
    ): EngineOverrideData {
        val node = vod[scope] ?: VodScope()
        if (EngineChoice.normalize(node.items[itemKey]) != "auto") return this
        // With a group, both the item and its group must be auto before anything is recorded.
        if (groupKey != null && EngineChoice.normalize(node.items[groupKey]) != "auto") return this
        if (EngineChoice.normalize(node.default) == "exo") return this
        // The stored group always comes from groupKey, so a null groupKey clears any group in
        // memory.
        val next = node.auto + (itemKey to memory.copy(group = groupKey))
        return copy(vod = vod + (scope to node.copy(auto = next)))
    }

    fun withoutVodAuto(scope: String, itemKey: String): EngineOverrideData {
        val node = vod[scope] ?: return this
        // Return this unchanged when there is no record, instead of copying.
        if (itemKey !in node.auto) return this
        return copy(vod = vod + (scope to node.copy(auto = node.auto - itemKey)))
    }

    /** Drop every override of one scope. */
    fun withoutVod(scope: String) = copy(vod = vod - scope)

    /** The VOD input the resolver works against: tokens normalized and auto entries dropped. */
    fun vodConfigFor(scope: String): VodEngineConfig {
        // A missing scope is read as an empty one and is not added to the data.
        val node = vod[scope] ?: VodScope()
        return VodEngineConfig(
            default = EngineChoice.normalize(node.default),
            items = node.items
                .mapValues { EngineChoice.normalize(it.value) }
                .filterValues { it != "auto" },
            auto = node.auto,
        )
    }

    /**
     * Normalized view the resolver consumes: tokens are re-normalized and auto overrides are
     * dropped (absence == auto).
     */
    fun configFor(accountKey: String) =
        EngineConfig(
            accountDefault = EngineChoice.normalize(accounts[accountKey]),
            channels = (channels[accountKey] ?: emptyMap())
                .mapValues { EngineChoice.normalize(it.value) }
                .filterValues { it != "auto" },
            auto = auto[accountKey] ?: emptyMap(),
        )

    /**
     * Decoding errors from decodeFromString are not caught; only a null raw yields blank data.
     */
    companion object {
        /**
         * `null` -> blank data, otherwise [raw] decoded with [json].
         */
        fun forUpdate(json: Json, raw: String?): EngineOverrideData =
            raw?.let { json.decodeFromString<EngineOverrideData>(it) } ?: EngineOverrideData()
    }
}
