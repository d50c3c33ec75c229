package com.solrivia.app.vpn

import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Loads the VPN location templates from a single URL and splits them into one
 * [VpnLocation] per config file. The admin may serve either:
 *   - a plain config file   -> one location ("Default")
 *   - a .zip of config files -> one location per config file
 * Referenced files found in the bundle are inlined into each template so every
 * config is self-contained.
 */
class VpnConfigLoader(private val http: OkHttpClient) {

    suspend fun loadLocations(configUrl: String): List<VpnLocation> = withContext(Dispatchers.IO) {
        val bytes = download(configUrl)
        return@withContext if (looksLikeZip(bytes)) {
            val files = unzip(bytes)
            var ovpnFiles = files.keys
                .filter { it.endsWith("", ignoreCase = true) || it.endsWith(".conf", ignoreCase = true) }
                .sortedBy { it.lowercase() }
            check(ovpnFiles.isNotEmpty()) { "no .ovpn in the downloaded bundle" }
            // Only the first MAX_LOCATIONS configs (in sorted order) are used.
            if (ovpnFiles.size > MAX_LOCATIONS) ovpnFiles = ovpnFiles.take(MAX_LOCATIONS)

            val out = ArrayList<VpnLocation>(ovpnFiles.size)
            var totalAssembled = 0L
            for (name in ovpnFiles) {
                val template = String(files.getValue(name), Charsets.UTF_8)
                rejectUnsafeDirectives(template)
                val assembled = inlineExternalFiles(template, files, name)
                // Second pass over the *assembled* text: inlining copies referenced files into
                // the config, so the unsafe-directive guard is re-run on the result. Then every
                // security-relevant file reference must have been inlined, and the total
                // assembled size across the bundle is bounded.
                rejectUnsafeDirectives(assembled)
                rejectUnresolvedFileRefs(assembled)
                totalAssembled += assembled.length
                check(totalAssembled <= MAX_TOTAL_ASSEMBLED_BYTES) { "expanded config bundle too large" }
                val name2loc = VpnLocation(normalizeRel(name).substringBeforeLast('.'), assembled)
                out.add(name2loc)
            }
            out
        } else {
            val cfg = String(bytes, Charsets.UTF_8)
            rejectUnsafeDirectives(cfg)
            rejectUnresolvedFileRefs(cfg)
            listOf(VpnLocation("Default", cfg))
        }
    }

    private fun download(url: String): ByteArray {
        val resp = http.newCall(Request.Builder().url(url).build()).execute()
        resp.use {
            if (!it.isSuccessful) error("config download failed: HTTP ${it.code}")
            val src = it.body?.byteStream() ?: error("empty config response")
            return readBoundedOrThrow(src, MAX_BUNDLE_BYTES)
        }
    }

    private fun unzip(zip: ByteArray): Map<String, ByteArray> {
        val result = LinkedHashMap<String, ByteArray>()
        ZipInputStream(ByteArrayInputStream(zip)).use { zis ->
            var entry = zis.nextEntry
            var entries = 0
            var totalBytes = 0L
            while (entry != null) {
                entries += 1
                check(entries <= MAX_ZIP_ENTRIES) { "too many entries in the config bundle" }
                val bytes = readBoundedOrThrow(zis, MAX_BUNDLE_BYTES)
                totalBytes += bytes.size
                check(totalBytes <= MAX_BUNDLE_BYTES) { "config bundle too large" }
                if (!entry.isDirectory) {
                    val name = entry.name.replace('\\', '/').trimStart('/')
                    if (name.isNotEmpty() && name.split('/').none { it == ".." }) {
                        result[name] = bytes
                    }
                }
                zis.closeEntry()
                entry = zis.nextEntry
            }
        }
        return result
    }

    /**
     * Rejects config directives that are unsafe for a vendor-served config:
     * script execution, file writes, host-network manipulation, plugins, the
     * management interface, any `script-security` level other than 0, and
     * path arguments that escape the config's own directory.
     *
     * A deny-list, not an allow-list.
     */
    // Only a KNOWN inline tag (see INLINE_DATA_TAGS) opens an inlined block, which is skipped
    // until a line that starts with its matching closing tag (text after the tag is ignored).
    // Other angle-bracket lines are skipped; every remaining line is checked as a directive.
    private fun rejectUnsafeDirectives(ovpn: String) {
        var inlineTag: String? = null
        for (raw in ovpn.lines()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue
            if (inlineTag != null) {
                if (line.startsWith("</$inlineTag>", ignoreCase = true)) inlineTag = null
                continue
            }
            if (line.startsWith("<") && line.endsWith(">") && !line.startsWith("</")) {
                val tag = line.substring(1, line.length - 1).trim().lowercase()
                if (tag in INLINE_DATA_TAGS) {
                    inlineTag = tag
                    continue
                }
            }
            if (line.startsWith("<")) continue // unknown non-inline angle-bracket line, not a directive
            val parts = tokenizeArgs(line)
            if (parts.isEmpty()) continue
            val firstToken = parts[0]
            val eq = firstToken.indexOf('=')
            // Normalise the directive name (trim, strip leading dashes, lowercase) so
            // `Daemon` / `daemon=true` compare equal to the deny-list name.
            val name = (if (eq >= 0) firstToken.substring(0, eq) else firstToken)
                .trim().trimStart { it == '-' }.lowercase()
            check(name !in UNSAFE_DIRECTIVES) { "unsafe VPN config directive: $name" }
            // Only `script-security 0` is allowed; any other (or missing) level is rejected.
            if (name == "script-security") {
                val level = (if (eq >= 0) firstToken.substring(eq + 1)
                else parts.getOrNull(1) ?: "").trim()
                check(level == "0") {
                    "unsafe VPN config directive: script-security ${level.ifEmpty { "(no level)" }}"
                }
            }
            // Reject any argument carrying a path that escapes the config's own directory,
            // including the value side of a `name=value` token.
            if (eq >= 0) {
                check(!isUnsafePath(firstToken.substring(eq + 1))) {
                    "unsafe VPN config path argument: ${firstToken.substring(eq + 1)}"
                }
            }
            for (i in 1 until parts.size) {
                check(!isUnsafePath(parts[i])) { "unsafe VPN config path argument: ${parts[i]}" }
            }
        }
    }

    /**
     * True if an argument token is an absolute path (`/...` or `\...`), matches
     * the pattern below, or contains a `..` component by either separator.
     * Empty tokens are safe.
     */
    private fun isUnsafePath(arg: String): Boolean {
        val t = arg.trim()
        if (t.isEmpty()) return false
        if (t.startsWith("/") || t.startsWith("\\")) return true
        if (Regex("").containsMatchIn(t)) return true
        return t.split('/', '\\').any { it == ".." }
    }

    /**
     * Returns the normalised directive name plus its following argument tokens,
     * or null for lines that carry no directive (blank, inline-block tag).
     * `proto udp` → ("proto", ["udp"]) and `proto=udp` → ("proto", ["udp"]).
     */
    private fun directiveNameAndArgs(trimmed: String): Pair<String, List<String>>? {
        if (trimmed.isEmpty() || trimmed.startsWith("<")) return null
        val parts = tokenizeArgs(trimmed)
        if (parts.isEmpty()) return null
        val head = parts[0].trimStart { it == '-' }
        val eq = head.indexOf('=')
        return if (eq >= 0) {
            val name = head.substring(0, eq).trim().lowercase()
            val value = head.substring(eq + 1).trim()
            name to (if (value.isNotEmpty()) listOf(value) + parts.drop(1) else parts.drop(1))
        } else {
            head.trim().lowercase() to parts.drop(1)
        }
    }

    /**
     * Rejects a config in which a directive from [REJECT_UNRESOLVED_DIRECTIVES]
     * still references a file instead of having it inlined. A reference is
     * accepted iff the directive's first argument is `[inline]` or `none`, or it
     * has no arguments. Lines inside known inline blocks are skipped.
     */
    private fun rejectUnresolvedFileRefs(ovpn: String) {
        var inlineTag: String? = null
        for (raw in ovpn.lines()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue
            if (inlineTag != null) {
                if (line.startsWith("</$inlineTag>", ignoreCase = true)) inlineTag = null
                continue
            }
            if (line.startsWith("<") && line.endsWith(">") && !line.startsWith("</")) {
                val tag = line.substring(1, line.length - 1).trim().lowercase()
                if (tag in INLINE_DATA_TAGS) {
                    inlineTag = tag
                    continue
                }
            }
            if (line.startsWith("<")) continue
            val (name, args) = directiveNameAndArgs(line) ?: continue
            if (name !in REJECT_UNRESOLVED_DIRECTIVES || args.isEmpty()) continue
            val firstArg = args[0].trim().lowercase()
            check(firstArg == "[inline]" || firstArg == "none") {
                "unresolved bundled file for directive: $name"
            }
        }
    }

    /**
     * Config-style argument splitter: whitespace-separated tokens with
     * single/double-quoted spans kept together as one token (quotes removed),
     * and an unquoted `#` / `;` ending the line as a comment. A `#`/`;` INSIDE
     * a quoted span is literal and kept.
     */
    private fun tokenizeArgs(s: String): List<String> {
        val out = ArrayList<String>()
        val cur = StringBuilder()
        var quote = ' ' // ' ' = not inside quotes, else the active quote char
        for (c in s) {
            when {
                quote != ' ' -> if (c == quote) quote = ' ' else cur.append(c)
                c == '"' || c == '\'' -> quote = c
                (c == '#' || c == ';') -> break // inline comment to end of line (outside quotes)
                c.isWhitespace() -> if (cur.isNotEmpty()) {
                    out.add(cur.toString()); cur.setLength(0)
                }
                else -> cur.append(c)
            }
        }
        if (cur.isNotEmpty()) out.add(cur.toString())
        return out
    }

    private companion object {
        // Directives whose argument is normally a separate file, so a bundled
        // file can be inlined into the single-file template.
        val INLINE_DIRECTIVES = listOf(
            "", "cert", "key", "", "tls-auth", "tls-crypt", "tls-crypt-v2",
            "pkcs12", "secret", "extra-certs", "auth-user-pass", "http-proxy-user-pass",
        )

        // Tags whose `<name> … </name>` inline block form is skipped by the line scanners.
        val INLINE_DATA_TAGS = INLINE_DIRECTIVES.toSet()

        // `INLINE_DIRECTIVES` plus further file-referencing directives that must be
        // inlined (or `none`) in the assembled config.
        val REJECT_UNRESOLVED_DIRECTIVES =
            INLINE_DIRECTIVES.toSet() + setOf("askpass", "crl-verify", "capath")

        // Directives rejected outright in any served config.
        val UNSAFE_DIRECTIVES = setOf(
            "log", "log-append", "writepid", "tls-export-cert", "",
            "chroot", "daemon", "inetd", "dev-node", "iproute", "status", "status-version", "ifconfig-pool-persist",
            "replay-persist", "config", "client-config-dir", "", "up", "down", "up-restart", "", "route-up",
            "route-pre-down", "tls-verify", "ipchange", "learn-address", "client-connect", "client-disconnect",
            "auth-user-pass-verify", "plugin", "management", "management-client", "tmp-dir",
        )

        // Size and count limits for the downloaded bundle and the assembled configs.
        const val MAX_ZIP_ENTRIES = 500
        const val MAX_BUNDLE_BYTES = 5 * 1024 * 1024L
        const val MAX_INLINE_BYTES = 256 * 1024 // any single inlined file
        const val MAX_ASSEMBLED_BYTES = 4 * 1024 * 1024
        const val MAX_TOTAL_ASSEMBLED_BYTES = 16 * 1024 * 1024L
        const val MAX_LOCATIONS = 50
    }

    private fun looksLikeZip(b: ByteArray): Boolean =
        b.size >= 2 && b[0] == 'P'.code.toByte() && b[1] == 'K'.code.toByte()

    private fun readBoundedOrThrow(input: InputStream, max: Long): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(16384)
        var totalRead = 0L
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            totalRead += n.toLong()
            if (totalRead > max) {
                error("config download too large")
            }
            out.write(buf, 0, n)
        }
        return out.toByteArray()
    }

    /**
     * Replaces each [INLINE_DIRECTIVES] directive whose file argument is found in
     * the bundle with the referenced file inlined as a `<name> … </name>` block.
     * Directives whose file isn't bundled are passed through unchanged.
     */
    private fun inlineExternalFiles(template: String, files: Map<String, ByteArray>, ovpnPath: String): String {
        val dir = ovpnPath.substringBeforeLast('/', "")
        val out = StringBuilder()
        for (raw in template.lines()) {
            val line = raw.trim()
            val nameAndArgs = directiveNameAndArgs(line)
            if (nameAndArgs == null || nameAndArgs.first !in INLINE_DIRECTIVES) {
                out.append(raw).append('\n')
                continue
            }
            val name = nameAndArgs.first
            val args = nameAndArgs.second
            val ref = args.firstOrNull()
            // Resolve relative to the config's own directory (see resolveFile); if the bundle
            // doesn't carry this file, pass the directive through as-is.
            var data = if (ref != null) resolveFile(ref, dir, files) else null
            if (data == null) {
                out.append(raw).append('\n')
                continue
            }
            // Bound each inlined file and the assembled config size.
            check(data.size <= MAX_INLINE_BYTES) { "embedded $name file too large" }
            check(out.length + data.size <= MAX_ASSEMBLED_BYTES) { "assembled config too large" }
            // Binary pkcs12 data is inlined as base64.
            if (name == "pkcs12") {
                out.append('<').append(name).append(">\n")
                out.append(Base64.encodeToString(data, Base64.NO_WRAP)).append('\n')
                out.append("</").append(name).append(">\n")
                continue
            }
            val content = String(data, Charsets.UTF_8)
            // The file body is wrapped as the `<name>` … `</name>` block. Refuse any body that
            // carries an angle bracket: a literal closing tag would end the block early and the
            // remainder of the file would be read as live directives.
            check(!content.contains('<')) { "embedded $name file contains an unexpected '<'" }
            out.append('<').append(name).append(">\n")
            out.append(content.trim()).append('\n')
            out.append("</").append(name).append(">\n")
            // Keep the direction argument of tls-auth/secret as a key-direction line.
            val dir2 = args.getOrNull(1)
            if ((name == "tls-auth" || name == "secret") && (dir2 == "0" || dir2 == "1")) {
                out.append("key-direction $dir2\n")
            }
        }
        return out.toString()
    }

    /**
     * Resolve a directive's file [ref] first against the config's own directory
     * [dir], then as given with leading `/` removed. Paths are compared after
     * [normalizeRel]; never falls back to a bare filename.
     */
    private fun resolveFile(ref: String, dir: String, files: Map<String, ByteArray>): ByteArray? {
        val dirRef = normalizeRel(if (dir.isEmpty()) ref else "$dir/$ref")
        val rawRef = normalizeRel(ref.trimStart('/'))
        for ((path, bytes) in files) if (normalizeRel(path) == dirRef) return bytes
        for ((path, bytes) in files) if (normalizeRel(path) == rawRef) return bytes
        return null
    }

    /** Normalise path separators and drop empty and `.` segments so equivalent spellings compare equal. */
    private fun normalizeRel(path: String): String {
        val parts = ArrayList<String>()
        for (p in path.replace('\\', '/').split('/')) {
            if (p.isNotEmpty() && p != ".") parts.add(p)
        }
        return parts.joinToString("/")
    }
}
