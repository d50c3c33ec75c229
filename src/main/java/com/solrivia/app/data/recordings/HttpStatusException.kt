package com.solrivia.app.data.recordings

import java.io.IOException

/** An HTTP response status reported as an IOException, carrying the code. */
class HttpStatusException(val code: Int) : IOException("HTTP $code")
