/*
 * File-private suspend provider that builds a fresh default ExtraEpgConfig on every call.
 */
package com.solrivia.app.data.live

import com.solrivia.app.data.epg.ExtraEpgConfig

private val emptyExtraEpgConfigBlock: suspend () -> ExtraEpgConfig = {
    ExtraEpgConfig()
}
