package com.solrivia.app.data.parental

import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * A parental PIN at rest: a random salt plus the salted SHA-256 of the PIN, kept together as one
 * serialisable value. The plaintext PIN is not stored.
 */
@Serializable
data class ParentalPin(val salt: String, val hash: String) {
    /** True when [pin] is the PIN this value was created from. */
    fun verify(pin: String): Boolean = hashOf(salt, pin) == hash

    fun encode(): String = json.encodeToString(this)

    companion object {
        // ignoreUnknownKeys lets a stored blob with extra fields still parse.
        private val json = Json { ignoreUnknownKeys = true }

        /** Hashes [pin] under a fresh random salt. */
        fun create(pin: String): ParentalPin {
            val salt = randomSalt()
            return ParentalPin(salt = salt, hash = hashOf(salt, pin))
        }

        /** Parses a persisted blob, or null if the stored value is absent or unreadable. */
        fun decode(value: String?): ParentalPin? {
            if (value.isNullOrBlank()) return null
            // Malformed JSON or missing fields give null instead of throwing, and a blank salt or
            // hash is rejected too, so callers treat it as no PIN set.
            return runCatching { json.decodeFromString<ParentalPin>(value) }
                .getOrNull()
                ?.takeIf { it.salt.isNotBlank() && it.hash.isNotBlank() }
        }

        private fun randomSalt(): String {
            // 16 random bytes become a 32-character hex salt.
            val bytes = ByteArray(16)
            SecureRandom().nextBytes(bytes)
            return bytes.toHex()
        }

        private fun hashOf(salt: String, pin: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
            // Salt and PIN are joined with ':' and hashed as UTF-8, so the result is always 64 hex
            // characters.
            return digest.digest("$salt:$pin".toByteArray(Charsets.UTF_8)).toHex()
        }

        private fun ByteArray.toHex(): String =
            joinToString("") { byte -> "%02x".format(byte.toInt() and 0xFF) }
    }
}
