package com.solrivia.app.data.pairing

/** A labelled field of the pairing entry form. */
data class EntryField(val key: String, val label: String, val value: String = "", val password: Boolean = false)
