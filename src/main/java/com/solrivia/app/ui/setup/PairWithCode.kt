package com.solrivia.app.ui.setup

import com.solrivia.app.core.Outcome
import com.solrivia.app.data.provider.PairDeviceInfo
import com.solrivia.app.data.provider.PairResponse

/** Sends the entered pairing [code] and this device's [info] to the portal at [portalBase]. */
private suspend fun SetupViewModel.pairWithCode(
    portalBase: String,
    code: String,
    info: PairDeviceInfo,
): Outcome<PairResponse> = graph.provider.pair(portalBase, code, info)
