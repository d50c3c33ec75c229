package com.solrivia.app.data.catalog.db

/**
 * Szinkronizálási jelzők egy fiók adott tartalomtípusához: mikor szedtük le
 * a listát, mikor próbálkoztunk utoljára, és sikeres volt-e.
 *
 * [categoriesAt] külön mező a kategória-lista letöltési idejére.
 */
data class CatalogSyncEntity(
    val accountKey: String,
    val kind: String,
    val fetchedAt: Long,
    val lastAttemptAt: Long,
    val ok: Boolean,
    val errorMsg: String?,
    val itemCount: Int,
    val categoriesAt: Long = 0L,
) {
    companion object {
        /**
         * Values for [kind], kept as plain strings, so changing one stops matching rows saved with
         * the old text.
         */
        const val KIND_LIVE = "LIVE"
        const val KIND_VOD = "VOD"
        const val KIND_SERIES = "SERIES"
    }
}
