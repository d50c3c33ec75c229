package com.solrivia.app.data.emby

/** One candidate server: its label, its address and the access key for it. */
data class ServerChoice(val label: String, val address: String, val accessKey: String)
