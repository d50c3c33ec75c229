package com.solrivia.app.data.live

/** The result of a record attempt: whether it succeeded, with a message describing it. */
data class RecordOutcome(val ok: Boolean, val message: String)
