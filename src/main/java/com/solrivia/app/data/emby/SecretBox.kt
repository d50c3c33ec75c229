package com.solrivia.app.data.emby

/** Seals and opens secret strings. */
interface SecretBox {
    /**
     * May return null instead of a sealed string, so callers must handle that.
     */
    fun seal(plain: String): String?

    fun open(sealed: String): Unsealed
}
