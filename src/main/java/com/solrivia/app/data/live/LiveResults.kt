package com.solrivia.app.data.live

/** Hits and error messages of a live channel search. */
data class LiveResults(val hits: List<LiveHit>, val errors: List<String>)
