// Stand-in for the ics-openvpn library (not served by any package registry here), written for
// this app's calls into it.
package de.blinkt.openvpn.core

import de.blinkt.openvpn.VpnProfile
import java.io.IOException
import java.io.Reader

/**
 * Reads an OpenVPN client config (.ovpn text) and turns it into a [VpnProfile].
 *
 * One directive per line, `#`/`;` comments, quoted arguments and inline `<tag>...</tag>` blocks.
 * `<connection>` blocks are not supported: servers must be given by top-level `remote` lines.
 */
class ConfigParser {
    /** The text is not an OpenVPN client config this parser can use. */
    class ConfigParseError(message: String) : Exception(message)

    // Every occurrence of each directive, in file order, with its arguments.
    private val options = LinkedHashMap<String, MutableList<List<String>>>()
    private val blocks = LinkedHashMap<String, String>()

    @Throws(IOException::class, ConfigParseError::class)
    fun parseConfig(reader: Reader) {
        options.clear()
        blocks.clear()
        val lines = reader.readLines()
        var i = 0
        while (i < lines.size) {
            val line = lines[i++].removePrefix("\uFEFF").trim()
            if (line.isEmpty() || line[0] == '#' || line[0] == ';') continue
            val tag = BLOCK_OPEN.matchEntire(line)?.groupValues?.get(1)
            if (tag != null) {
                val body = StringBuilder()
                while (true) {
                    if (i >= lines.size) throw ConfigParseError("No closing </$tag> tag")
                    val l = lines[i++]
                    if (l.trim() == "</$tag>") break
                    body.append(l).append('\n')
                }
                blocks[tag] = body.toString()
                continue
            }
            val args = tokenize(line)
            if (args.isEmpty()) continue
            // Option names are lowercase words; anything else (HTML, JSON, prose) isn't a config.
            val name = args[0].removePrefix("--")
            if (!DIRECTIVE.matches(name)) throw ConfigParseError("Unrecognised line: $line")
            options.getOrPut(name) { mutableListOf() }.add(args.drop(1))
        }
        if ("server" in options || options["mode"].orEmpty().any { it.firstOrNull() == "server" }) {
            throw ConfigParseError("This is a server config, not a client config")
        }
        if ("remote" !in options) throw ConfigParseError("No remote server in the config")
    }

    /** Build a profile from the last [parseConfig]. */
    @Throws(ConfigParseError::class)
    fun convertProfile(): VpnProfile {
        val remotes = options["remote"] ?: throw ConfigParseError("No remote server in the config")
        // Android's VpnService only carries IP packets, so layer-2 (tap) tunnels can't work.
        if (last("dev")?.startsWith("tap") == true) {
            throw ConfigParseError("TAP devices are not supported")
        }
        val profile = VpnProfile("converted Profile")
        // `remote host [port] [proto]` falls back to the global port/proto directives.
        val defPort = last("port") ?: last("rport") ?: "1194"
        val defProto = last("proto") ?: "udp"
        for (args in remotes) {
            val host = args.firstOrNull() ?: throw ConfigParseError("remote without a host")
            val portText = args.getOrNull(1) ?: defPort
            val port = portText.toIntOrNull()?.takeIf { it in 1..65535 }
                ?: throw ConfigParseError("Bad port $portText for remote $host")
            val proto = transport(args.getOrNull(2) ?: defProto)
            profile.mConnections += VpnProfile.Connection(host, port, proto)
        }
        if ("auth-user-pass" in options) {
            profile.mAuthUserPass = true
            // Only inline credentials can be used; a file argument names a file on another machine.
            val creds = blocks["auth-user-pass"].orEmpty().lines().map(String::trim)
                .filter(String::isNotEmpty)
            profile.mUsername = creds.getOrNull(0)
            profile.mPassword = creds.getOrNull(1)
        }
        profile.mInlineFiles += blocks.filterKeys { it != "auth-user-pass" }
        for ((name, all) in options) {
            if (name in CONSUMED) continue
            for (args in all) profile.mOptions += (listOf(name) + args).joinToString(" ")
        }
        return profile
    }

    private fun last(name: String): String? = options[name]?.lastOrNull()?.firstOrNull()

    private fun transport(proto: String): String = when (proto.lowercase()) {
        "udp", "udp4", "udp6" -> "udp"
        "tcp", "tcp4", "tcp6", "tcp-client", "tcp4-client", "tcp6-client" -> "tcp"
        else -> throw ConfigParseError("Unsupported protocol $proto")
    }

    /** Split a line into arguments: whitespace-separated, quotes group, `#`/`;` start a comment. */
    private fun tokenize(line: String): List<String> {
        val out = mutableListOf<String>()
        for (m in TOKEN.findAll(line)) {
            val bare = m.groups[3]?.value
            when {
                bare == null ->
                    out += m.groups[1]?.value?.replace(ESCAPE, "$1") ?: m.groups[2]!!.value
                bare[0] == '#' || bare[0] == ';' -> break
                bare[0] == '"' || bare[0] == '\'' -> throw ConfigParseError("Bad quoting: $line")
                else -> out += bare
            }
        }
        return out
    }

    private companion object {
        val BLOCK_OPEN = Regex("<([a-z0-9-]+)>")
        val DIRECTIVE = Regex("[a-z][a-z0-9-]*")
        // A double-quoted argument (backslash escapes), a single-quoted one, or a bare word.
        val TOKEN = Regex("""(?:"((?:[^"\\]|\\.)*)"|'([^']*)'|(\S+))(?=\s|$)""")
        val ESCAPE = Regex("""\\(.)""")

        // Directives folded into the profile's own fields rather than kept as options.
        val CONSUMED = setOf("remote", "port", "rport", "proto", "auth-user-pass")
    }
}
