package com.solrivia.app.data.emby

import java.io.File

/** A previously cached embedded subtitle file for [key], if any. */
internal suspend fun loadEmbeddedSubtitleFile(cache: EmbySubtitleCache, key: String): File? =
    cache.existing(key)
