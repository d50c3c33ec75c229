package com.solrivia.app.data.recordings

import java.net.URI
import java.security.MessageDigest

/**
 * Derives a stable, collision-resistant resume-cache key from the recording URI.
 *
 * The key is a SHA-256 hash over scheme, host (user info dropped, lowercased,
 * empty for local "localhost"), port (445 by default for SMB, -1 otherwise),
 * normalized path, and recording id.
 */
internal object RecordingResumeKey {
    /**
     * Throws for a malformed URI or for any scheme other than file and smb.
     */
    fun of(playbackUri: String, recordingId: String): String {
        val uri = URI(playbackUri)
        val scheme = uri.scheme.orEmpty().lowercase()
        require(scheme == "file" || scheme == "smb") { "Recording URI must use file or smb" }

        val authority = uri.rawAuthority.orEmpty().substringAfterLast('@')
        val colon = authority.lastIndexOf(':')
        val port = authority.takeIf {
            // A colon inside brackets belongs to an IPv6 literal: "[::1]:8445" gives port 8445,
            // while "[::1]" gives none.
            colon > authority.lastIndexOf(']') && colon >= 0
        }?.substring(colon + 1)?.toIntOrNull()
        val hostWithoutPort = if (port == null) authority else authority.substring(0, colon)
        val normalizedHost = hostWithoutPort.lowercase()
        val effectivePort = port ?: if (scheme == "smb") 445 else -1
        val effectiveHost = if (scheme == "file" && normalizedHost == "localhost") "" else normalizedHost
        // For example, "/a/./b/../c" normalizes to "/a/c".
        val normalizedPath = URI(null, null, uri.path.orEmpty(), null).normalize().path.orEmpty()

        // Each field is length-prefixed so field boundaries stay unambiguous.
        val material = listOf(scheme, effectiveHost, effectivePort.toString(), normalizedPath, recordingId)
            .joinToString(separator = "") { value -> "${value.length}:$value" }
        val digest = MessageDigest.getInstance("SHA-256").digest(material.toByteArray(Charsets.UTF_8))
        // The 32 digest bytes become 64 lowercase hex characters.
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }
}
