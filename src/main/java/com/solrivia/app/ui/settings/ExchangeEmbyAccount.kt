/*
 * Gets an Emby account for the chosen server, retrying once with the inspected certificate's trust
 * if the first attempt fails certificate checks and the user agrees.
 */
package com.solrivia.app.ui.settings

import com.solrivia.app.data.accounts.EmbyAccount
import com.solrivia.app.data.emby.ConnectAuth
import com.solrivia.app.data.emby.EmbyTls
import com.solrivia.app.data.emby.ServerChoice

import java.util.concurrent.CancellationException

suspend fun SettingsViewModel.exchangeEmby(choice: ServerChoice, auth: ConnectAuth): EmbyAccount =
    try {
        graph.emby.connectExchange(choice.address, choice.accessKey, auth)
    } catch (e: Exception) {
        // Cancellation and errors that are not certificate failures are rethrown unchanged.
        if (e is CancellationException || !EmbyTls.isCertificateFailure(e)) throw e
        // On a certificate failure, let the user decide whether to trust the server's certificate.
        val info = inspect(choice.address) ?: throw e
        // If the user declines, the original error is rethrown.
        if (askToTrust(info)) graph.emby.connectExchange(choice.address, choice.accessKey, auth, info.trust) else throw e
    }
