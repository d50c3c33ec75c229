package com.solrivia.app.ui.live

import kotlinx.coroutines.flow.FlowCollector

/** Relays action messages into the model's transient message string. */
internal class ActionMessageCollector(
    private val model: LivePlayerViewModel,
) : FlowCollector<String?> {
    /**
     * A null value is forwarded too; the setter receives it unchanged.
     */
    override suspend fun emit(value: String?) {
        model.actionMessage = value
    }
}
