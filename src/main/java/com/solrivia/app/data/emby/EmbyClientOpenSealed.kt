package com.solrivia.app.data.emby

/** Opens a sealed credential. */
internal fun EmbyClient.openSealed(sealed: String): Unsealed =
    secrets.open(sealed)
