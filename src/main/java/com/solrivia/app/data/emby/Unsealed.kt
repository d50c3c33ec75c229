package com.solrivia.app.data.emby

/** Outcome of opening a sealed secret. */
sealed interface Unsealed {
    /** Opened successfully; holds the plain text. */
    data class Opened(val plain: String) : Unsealed

    /**
     * Only Opened carries plain text; neither Unusable nor Failed does.
     */
    data object Unusable : Unsealed

    data object Failed : Unsealed
}
