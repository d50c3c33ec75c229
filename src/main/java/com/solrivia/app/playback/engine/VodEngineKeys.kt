package com.solrivia.app.playback.engine

import com.solrivia.app.data.engine.VodEngineConfig

/** Engine-override keys for VOD items, plus resume-key → engine-key derivation. */
object VodEngineKeys {
    /** Recorded programmes are the provider-independent DVR scope. */
    const val DVR_SCOPE = "dvr"
    /** Version of the remembered VOD engine data. */
    const val VOD_MEMORY_EPOCH = 1

    /** Per-title VOD: scope = source key, item = "vod:<stream id>". */
    fun xtreamVod(accountKey: String, streamId: Int) =
        VodEngineKey(scope = accountKey, item = "vod:$streamId")

    /** Per-episode VOD, grouped under the series so a series override covers its episodes. */
    fun xtreamEpisode(accountKey: String, episodeId: Int, seriesId: Int?) =
        VodEngineKey(
            scope = accountKey,
            item = "ep:$episodeId",
            group = seriesId?.let { "ser:$it" },
        )

    /** Derive the VOD/episode key from a resume key of at least five ':'-separated parts,
     *  starting with "xc", then "vod" or "ep", and ending with a positive id. */
    fun fromXtreamResumeKey(accountKey: String, resumeKey: String): VodEngineKey? {
        // Example: "xc:vod:a:b:42" gives item "vod:42". Parts 2 to the second-to-last are never
        // read, and the scope always comes from accountKey.
        val parts = resumeKey.split(':')
        if (parts.size < 5 || parts[0] != "xc") return null
        val kind = when (parts[1]) { "vod" -> "vod"; "ep" -> "ep"; else -> return null }
        // Non-numeric ids, ids beyond Int range, zero and negative ids all give null.
        val id = parts.last().toIntOrNull()?.takeIf { it > 0 } ?: return null
        // Unlike xtreamEpisode, no group is set here, so a series override does not reach a key
        // derived this way.
        return VodEngineKey(scope = accountKey, item = "$kind:$id")
    }

    /** Emby items: movies/episodes under the source; series id (if known) as the group. */
    fun emby(embyKey: String, itemId: String, seriesId: String? = null) =
        VodEngineKey(
            scope = embyKey,
            item = "emby:$itemId",
            group = seriesId?.let { "emby:$it" },
        )

    /** Recorded programmes, keyed under the DVR scope. */
    fun recording(recordingId: String) = VodEngineKey(scope = DVR_SCOPE, item = "rec:$recordingId")

    /** Item keys of the given members that belong to the group within the scope. */
    fun groupMemberItems(scope: String, group: String, members: List<VodEngineKey>): Set<String> =
        members.filter { it.scope == scope && it.group == group }.map { it.item }.toSet()

    /** Only file, http and https sources may use VLC. */
    fun sourceAllowsVlc(url: String): Boolean {
        val scheme = url.substringBefore(':', "").lowercase()
        return scheme == "file" || scheme == "http" || scheme == "https"
    }

    /** The exact item's override beats the group's. */
    fun effectiveOverride(config: VodEngineConfig, key: VodEngineKey): String? =
        config.items[key.item] ?: key.group?.let { config.items[it] }
}
