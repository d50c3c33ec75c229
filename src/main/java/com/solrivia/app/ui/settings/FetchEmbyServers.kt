package com.solrivia.app.ui.settings

import com.solrivia.app.data.emby.ConnectAuth
import com.solrivia.app.data.emby.ServerChoice
import com.solrivia.app.data.emby.serverChoicesFor

/** The network half of a Connect sign-in: fetches the servers for the auth and
 *  turns them into the choices shown on screen. */
suspend fun SettingsViewModel.fetchEmbyServers(auth: ConnectAuth): List<ServerChoice> =
    serverChoicesFor(graph.emby.connectServers(auth))
