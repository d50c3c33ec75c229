package com.solrivia.app.ui.common

import android.os.Handler
import com.solrivia.app.data.pairing.EntryField
import com.solrivia.app.data.pairing.PhoneEntryServer
import fi.iki.elonen.NanoHTTPD
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay

/** How often the running session checks whether its dialog has gone. */
private const val PHONE_ENTRY_POLL_MS = 250L

/**
 * The phone-entry session behind [PhoneEntryDialog], run off the main thread: finds the TV's LAN
 * address ([onNoWifi] when there is none), starts a [PhoneEntryServer] on it with a fresh token
 * ([onStartFailed] when it can't listen) and reports the address through [onServerStarted].
 *
 * The phone's values arrive on a server thread; they are handed to [onResult] on [uiHandler]'s
 * thread, followed by [onDismiss], and only while [alive] is set, so a closed dialog gets nothing.
 * The server keeps answering (the phone still gets its done page) until [alive] is cleared or the
 * coroutine is cancelled, and is stopped on the way out either way.
 */
internal suspend fun runPhoneEntry(
    title: String,
    fields: List<EntryField>,
    onNoWifi: suspend () -> Unit,
    uiHandler: Handler,
    onResult: (Map<String, String>) -> Unit,
    alive: AtomicBoolean,
    onDismiss: () -> Unit,
    onServerStarted: suspend (ip: String, server: PhoneEntryServer, token: String) -> Unit,
    onStartFailed: suspend () -> Unit,
) {
    val ip = PhoneEntryServer.lanIpv4()
    if (ip == null) {
        onNoWifi()
        return
    }
    val token = PhoneEntryServer.randomToken()
    val server = PhoneEntryServer(ip, title, fields, token) { values ->
        uiHandler.post {
            if (alive.get()) {
                onResult(values)
                onDismiss()
            }
        }
    }
    try {
        // Daemon threads, so a forgotten server never keeps the process alive.
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true)
    } catch (e: IOException) {
        onStartFailed()
        return
    }
    try {
        onServerStarted(ip, server, token)
        while (alive.get()) delay(PHONE_ENTRY_POLL_MS)
    } finally {
        server.stop()
    }
}
