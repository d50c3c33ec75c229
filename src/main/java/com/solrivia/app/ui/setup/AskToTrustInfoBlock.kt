package com.solrivia.app.ui.setup

import com.solrivia.app.data.emby.EmbyCertInfo

/** The certificate details the trust dialog presents. null when they can't be read. */
class AskToTrustInfoBlock(
    private val model: SetupViewModel,
    private val serverUrl: String,
) {
    /**
     * Any failure reading the certificate becomes null instead of reaching the dialog.
     */
    operator fun invoke(): EmbyCertInfo? =
        runCatching { model.graph.emby.inspectCertificate(serverUrl) }.getOrNull()
}
