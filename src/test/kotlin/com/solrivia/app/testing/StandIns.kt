package com.solrivia.app.testing

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit

/**
 * Starts the stand-ins (stubs/serve.py) once per test JVM, unless they already run (the start
 * command's), and stops them when the JVM exits.
 */
object StandIns {
    const val XTREAM_PANEL = "http://127.0.0.1:18080"

    @Volatile private var started = false

    @Synchronized
    fun ensure() {
        if (started || listening(443)) return
        val process = ProcessBuilder("python3", "stubs/serve.py")
            .directory(File(System.getProperty("user.dir")))
            .redirectErrorStream(true)
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val ready = process.inputStream.bufferedReader().readLine()
        check(ready == "stand-ins ready") { "stand-ins did not start: $ready" }
        Thread { process.inputStream.copyTo(java.io.OutputStream.nullOutputStream()) }
            .apply { isDaemon = true }.start()
        started = true
        process.waitFor(0, TimeUnit.MILLISECONDS)
    }

    private fun listening(port: Int): Boolean = runCatching {
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 300) }
    }.isSuccess
}
