package com.solrivia.app.data.emby

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * [SecretBox] using AES/GCM under an Android-Keystore key that is generated on demand and
 * never leaves the keystore. Each `seal` uses a fresh keystore-generated IV and the GCM
 * authentication tag rejects any wrong-key or tampered blob on `open`.
 *
 * If the key can't be created or read, `seal` returns null and `open` returns
 * [Unsealed.Unusable] or [Unsealed.Failed] rather than throwing.
 */
class KeystoreSecretBox(private val alias: String = "solrivia_emby_credentials_v1") : SecretBox {

    /**
     * Serialised so concurrent seals cannot both find no key and each generate one; a second
     * generation under the alias would replace the first key.
     */
    @Synchronized
    private fun key(create: Boolean): SecretKey? {
        // The AndroidKeyStore must be loaded with a null parameter before its entries can be read.
        val ks = KeyStore.getInstance(PROVIDER).apply { load(null) }
        (ks.getKey(alias, null) as? SecretKey)?.let { return it }
        // Opening never creates a key, because a fresh key could not decrypt existing blobs.
        if (!create) return null
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER)
        gen.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        return gen.generateKey()
    }

    override fun seal(plain: String): String? = try {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key(create = true))
        // The layout puts the IV at a fixed 12-byte offset, so any other IV length aborts sealing.
        val iv = cipher.iv?.takeIf { it.size == IV_BYTES } ?: return null
        val ct = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        // Blob is "v1:" + Base64(IV ‖ ciphertext ‖ 16-byte tag); a 5-byte plaintext gives 12+5+16
        // = 33 bytes, or 44 Base64 characters.
        PREFIX + Base64.encodeToString(iv + ct, Base64.NO_WRAP)
    } catch (e: Exception) {
        null
    }

    override fun open(sealed: String): Unsealed {
        val raw = sealed.takeIf { it.startsWith(PREFIX) }
            ?.removePrefix(PREFIX)
            ?.let { runCatching { Base64.decode(it, Base64.NO_WRAP) }.getOrNull() }
            ?: return Unsealed.Unusable
        // The minimum is IV plus tag, 28 bytes, which is what an empty plaintext produces.
        if (raw.size < IV_BYTES + TAG_BITS / 8) return Unsealed.Unusable
        return try {
            // No key: reported as Unusable on API 31+, as Failed below.
            val k = key(create = false)
                ?: return if (Build.VERSION.SDK_INT >= 31) Unsealed.Unusable else Unsealed.Failed
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, k, GCMParameterSpec(TAG_BITS, raw, 0, IV_BYTES))
            Unsealed.Opened(String(cipher.doFinal(raw, IV_BYTES, raw.size - IV_BYTES), Charsets.UTF_8))
        } catch (e: BadPaddingException) {
            // Key present but the ciphertext can't authenticate under it: the blob can't be
            // recovered, so report Unusable rather than Failed.
            Unsealed.Unusable
        } catch (e: Exception) {
            // Any other open failure is not proof the blob is lost, so report Failed.
            Unsealed.Failed
        }
    }

    private companion object {
        const val PROVIDER = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        /** GCM uses a 12-byte nonce. */
        const val IV_BYTES = 12
        const val TAG_BITS = 128
        const val PREFIX = "v1:"
    }
}
