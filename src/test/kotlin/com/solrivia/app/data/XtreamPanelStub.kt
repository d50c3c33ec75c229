package com.solrivia.app.data

import java.io.File

/** The stand-in Xtream panel (stubs/xtream_panel.py), started once per test JVM. */
object XtreamPanelStub {
    val base: String by lazy { "http://127.0.0.1:${start()}" }

    private fun start(): Int {
        val process = ProcessBuilder(
            "python3", "stubs/xtream_panel.py", "--port", "0",
            "--data", "stubs/data/xtream_catalog.json",
        ).directory(File(".").absoluteFile).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val reader = process.inputStream.bufferedReader()
        val line = generateSequence { reader.readLine() }
            .first { it.startsWith("xtream_panel listening on") }
        // Keeps draining the panel's log so it never blocks on a full pipe.
        Thread { reader.forEachLine { } }.apply { isDaemon = true }.start()
        return line.substringAfterLast(' ').trim().toInt()
    }
}
