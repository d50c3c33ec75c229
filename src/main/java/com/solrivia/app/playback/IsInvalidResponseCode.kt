package com.solrivia.app.playback

import androidx.media3.datasource.HttpDataSource

// Matches HTTP invalid-response-code errors.
internal val IsInvalidResponseCode: (Any?) -> Boolean = {
    it is HttpDataSource.InvalidResponseCodeException
}
