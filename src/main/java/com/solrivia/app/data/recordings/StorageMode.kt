package com.solrivia.app.data.recordings

/** Where recordings are stored. */
internal enum class StorageMode { OFF, LOCAL, SMB }
