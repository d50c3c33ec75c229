package com.solrivia.app.data.emby

/**
 * Emby image URLs built locally, with the width pinned as `maxWidth`.
 */
object EmbyImages {
    const val BACKDROP_MAX_WIDTH = 1280

    const val EPISODE_THUMB_MAX_WIDTH = 480

    const val PERSON_MAX_WIDTH = 160

    /**
     * Auth headers for an Emby image GET bound to the session [token] — passed as request
     * headers, not as a query param, so the token stays out of the URL.
     */
    fun authHeaders(token: String): Map<String, String> =
        if (token.isBlank()) emptyMap() else mapOf("X-Emby-Token" to token)

    /** Every Backdrop URL of [item], indexed by its backdrop tags. A blank tag points at no image. */
    fun backdropUrls(
        serverUrl: String,
        item: EmbyItem,
        maxWidth: Int = BACKDROP_MAX_WIDTH,
    ): List<String> {
        // A blank id yields no URLs instead of a path with an empty item segment.
        val id = item.id.ifBlank { return emptyList() }
        // The index is the tag's position in backdropTags and is kept past skipped blanks: tags
        // ["a", "", "b"] give Backdrop/0 and Backdrop/2.
        return item.backdropTags.mapIndexedNotNull { index, tag ->
            if (tag.isBlank()) {
                null
            } else {
                "$serverUrl/emby/Items/$id/Images/Backdrop/$index" +
                    "?maxWidth=$maxWidth&tag=$tag&quality=80"
            }
        }
    }

    /** The episode's own `Primary` thumb, or null without a non-blank `Primary` tag. */
    fun episodeThumbUrl(
        serverUrl: String,
        item: EmbyItem,
        maxWidth: Int = EPISODE_THUMB_MAX_WIDTH,
    ): String? {
        // A missing or blank Primary tag, or a blank id, gives null rather than an unusable URL.
        val tag = item.imageTags["Primary"]?.takeIf { it.isNotBlank() } ?: return null
        val id = item.id.ifBlank { return null }
        return "$serverUrl/emby/Items/$id/Images/Primary?maxWidth=$maxWidth&tag=$tag&quality=80"
    }

    /** The image of a cast member, or null without a `Primary` tag. */
    fun personImageUrl(
        serverUrl: String,
        person: EmbyPerson,
        maxWidth: Int = PERSON_MAX_WIDTH,
    ): String? {
        val tag = person.primaryImageTag?.takeIf { it.isNotBlank() } ?: return null
        val id = person.id.ifBlank { return null }
        return "$serverUrl/emby/Items/$id/Images/Primary?maxWidth=$maxWidth&tag=$tag&quality=90"
    }
}
