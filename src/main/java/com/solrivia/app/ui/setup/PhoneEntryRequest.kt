package com.solrivia.app.ui.setup

import com.solrivia.app.data.pairing.EntryField

/** A "send to phone" request: which fields to collect and what to do when they arrive. */
internal class PhoneEntryRequest(
    val title: String,
    val fields: List<EntryField>,
    val apply: (Map<String, String>) -> Unit,
)
