package com.solrivia.app.data.parental

/** Where the concealment acts. */
enum class HiddenKind { CHANNEL, LIVE_CATEGORY, VOD_CATEGORY, SERIES_CATEGORY }
