package com.solrivia.app.data.live

import com.solrivia.app.data.epg.ExtraEpgConfig

/** Default extra EPG configuration, built with all default values. */
private suspend fun defaultExtraEpgConfig(): ExtraEpgConfig = ExtraEpgConfig()
