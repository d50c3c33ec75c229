package com.solrivia.app.testing

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit

/**
 * Starts the stand-ins (stubs/serve.py) once per test JVM, unless they already run (the start
 * command's), and stops them when the JVM exits: they end with the JVM's pipe to them, so a JVM
 * that crashes leaves none behind for the next test class to find and wait on.
 */
object StandIns {
    const val XTREAM_PANEL = "http://127.0.0.1:18080"

    @Volatile private var started = false

    @Synchronized
    fun ensure() {
        if (started) return
        if (listening(443)) {
            // Stand-ins already run (the start command's, or an older serve.py without smbd).
            if (!listening(445)) startSmb()
            return
        }
        val process = ProcessBuilder("python3", "stubs/serve.py", "--until-stdin-closes")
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

    /** Runs stubs/smb.sh alone, and stops the smbd it started when the JVM exits. */
    private fun startSmb() {
        fun smb(vararg args: String) = ProcessBuilder("bash", "stubs/smb.sh", *args)
            .directory(File(System.getProperty("user.dir")))
            .redirectErrorStream(true)
            .start()
        val process = smb()
        val ready = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "smbd did not start: $ready" }
        Runtime.getRuntime().addShutdownHook(Thread { smb("stop").waitFor() })
    }

    private fun listening(port: Int): Boolean = runCatching {
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 300) }
    }.isSuccess
}
