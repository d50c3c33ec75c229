/*
 * Checks that serverChoicesFor lists each connect server's remote address first and adds a local
 * choice right after it only for the servers the test expects. Each label joins the name, the kind
 * and the host with any port using middle dots, and every choice keeps its server's key.
 */
package com.solrivia.app.data.emby

import org.junit.Assert.assertEquals
import org.junit.Test

class ServerChoicesTest {
    @Test
    fun remoteFirstThenAUsableLocalAddress() {
        val choices = serverChoicesFor(
            listOf(
                ConnectServer("Home", "https://home.example:8920", "http://192.168.1.5:8096", "k1"),
                ConnectServer("Docker", "https://d.example", "http://172.17.0.2:8096", "k2"),
                ConnectServer("Same", "https://s.example", "HTTPS://S.EXAMPLE", "k3"),
                ConnectServer("Blank", "https://b.example", " ", "k4"),
            ),
        )
        // Of the four local addresses only Home's is offered. The 172.17 address, the one equal to
        // the remote except for case, and the blank one give no entry.
        assertEquals(
            listOf(
                ServerChoice("Home \u00b7 remote \u00b7 home.example:8920", "https://home.example:8920", "k1"),
                ServerChoice("Home \u00b7 local \u00b7 192.168.1.5:8096", "http://192.168.1.5:8096", "k1"),
                ServerChoice("Docker \u00b7 remote \u00b7 d.example", "https://d.example", "k2"),
                ServerChoice("Same \u00b7 remote \u00b7 s.example", "https://s.example", "k3"),
                ServerChoice("Blank \u00b7 remote \u00b7 b.example", "https://b.example", "k4"),
            ),
            choices,
        )
    }
}
