package com.solrivia.app.data.xtream

import java.io.IOException

/**
 * Either byte ceiling was crossed. [what] names which one and [max] is its cap.
 */
class XmltvFeedTooLarge(
    val what: String,
    val max: Long,
) : IOException("xmltv over $max $what bytes")
