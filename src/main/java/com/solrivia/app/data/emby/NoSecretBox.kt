package com.solrivia.app.data.emby

/** [SecretBox] that seals nothing and can open nothing. */
object NoSecretBox : SecretBox {
    /**
     * Null is the same result KeystoreSecretBox gives when sealing fails.
     */
    override fun seal(plain: String): String? = null
    override fun open(sealed: String): Unsealed = Unsealed.Unusable
}
