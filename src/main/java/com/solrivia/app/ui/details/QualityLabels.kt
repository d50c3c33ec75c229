package com.solrivia.app.ui.details

/** Label (4K/1080p/720p/480p/HD/SD) parsed from a release title; null when untagged. */
fun parseQuality(text: String): String? {
    val t = text.uppercase()
    // The first match wins, so higher tiers are checked first: "2160p 1080p" gives "4K".
    return when {
        Regex("\\b(4K|2160P?|UHD)\\b").containsMatchIn(t) -> "4K"
        Regex("\\b(1080P?|FHD)\\b").containsMatchIn(t) -> "1080p"
        Regex("\\b720P?\\b").containsMatchIn(t) -> "720p"
        Regex("\\b480P?\\b").containsMatchIn(t) -> "480p"
        Regex("\\bHD\\b").containsMatchIn(t) -> "HD"
        // Because of `\b`, "HD" above can't match inside "HDTS" or "HDCAM", so those reach this SD
        // check.
        Regex("\\b(SD|CAM|HDTS|HDCAM)\\b").containsMatchIn(t) -> "SD"
        else -> null
    }
}

/**
 * Label from intrinsic pixel dimensions — authoritative, unlike a filename
 * tag ("1080p" on a file that's actually 4K). Cinema-scope sources keep their
 * width even when cropped to a shorter-than-16:9 height (1920×800 is still
 * 1080p content), so whichever axis implies the higher tier wins.
 */
fun qualityFromDimensions(width: Int?, height: Int?): String? {
    fun byHeight(h: Int) = when {
        h >= 2000 -> 4  // 2160p-class
        h >= 1000 -> 3  // 1080p-class
        h >= 700 -> 2   // 720p-class
        h >= 400 -> 1   // 480p-class
        else -> 0
    }

    fun byWidth(w: Int) = when {
        w >= 3400 -> 4  // 3840-class (2160p)
        w >= 1800 -> 3  // 1920-class (1080p)
        w >= 1200 -> 2  // 1280-class (720p)
        w >= 700 -> 1   // 854-class  (480p)
        else -> 0
    }

    // A missing or non-positive axis scores -1, so null comes back only when both are unusable.
    // For 1920×800, height gives 2 and width gives 3, so the result is "1080p".
    val tier = maxOf(height?.takeIf { it > 0 }?.let(::byHeight) ?: -1, width?.takeIf { it > 0 }?.let(::byWidth) ?: -1)
    return when (tier) {
        4 -> "4K"
        3 -> "1080p"
        2 -> "720p"
        1 -> "480p"
        0 -> "SD"
        else -> null
    }
}
