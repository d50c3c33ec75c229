package com.solrivia.app.data.recordings

/** Name, size and modification time of a stored recording (no payload). */
data class StoredFile(val name: String, val size: Long, val modifiedMs: Long)
