package com.solrivia.app.vpn

/**
 * Inert placeholder controller: no VPN engine is bundled, so connect() only
 * reports an error and disconnect() reports Disconnected.
 */
class NoopVpnController : VpnController {

    private var listener: ((VpnState) -> Unit)? = null

    override fun setListener(listener: (VpnState) -> Unit) {
        this.listener = listener
    }

    override suspend fun connect(config: VpnConfig) {
        // This controller never reports Connecting or Connected, so callers of connect() only ever
        // receive this Error.
        listener?.invoke(VpnState.Error("VPN engine isn't bundled in this build yet"))
    }

    override fun disconnect() {
        listener?.invoke(VpnState.Disconnected)
    }
}
