package com.solrivia.app.data.recordings

/** Where recordings are stored. */
enum class StorageMode { OFF, LOCAL, SMB }
