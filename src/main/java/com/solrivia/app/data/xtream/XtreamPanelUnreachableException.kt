package com.solrivia.app.data.xtream

import java.io.IOException

/** The panel could not be reached or did not deliver a usable response. */
class XtreamPanelUnreachableException(message: String, cause: Throwable? = null) : IOException(message, cause)
