package com.solrivia.app.data.emby

/** A trusted certificate: the origin it was seen on + its pin. */
data class EmbyCertTrust(val origin: String, val pin: String)
