package com.solrivia.app.data.emby

/** A subtitle failure carrying its user-facing wording. */
class EmbySubtitleException(message: String, cause: Throwable? = null) : Exception(message, cause)
