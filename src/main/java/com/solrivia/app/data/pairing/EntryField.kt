package com.solrivia.app.data.pairing

/** A labelled field of the pairing entry form. */
data class EntryField(val key: String, val label: String, val initial: String = "", val secret: Boolean = false)
