package com.solrivia.app.ui.setup

import com.solrivia.app.core.Outcome
import com.solrivia.app.data.portal.PortalBinding
import com.solrivia.app.data.provider.PairDeviceInfo
import com.solrivia.app.data.provider.PairResponse
import com.solrivia.app.data.provider.PortalHttpException

/**
 * The actual pairing call: refreshes with the portal and keeps only the services that
 * aren't on this device yet.
 */
class AddFromPortalPairBlock(
    private val model: SetupViewModel,
    private val binding: PortalBinding,
    private val token: String,
) {
    suspend operator fun invoke(info: PairDeviceInfo): Outcome<PairResponse> {
        val r = model.graph.provider.refresh(
            binding.portalBase,
            token,
            info,
        )
        if (r is Outcome.Err) {
            // The provider revoked this device's authorization: drop the binding locally.
            val http = r.cause as? PortalHttpException
            // Only an HTTP error flagged as revoked removes the binding; any other failure is
            // returned with the binding kept.
            if (http?.revoked == true) model.graph.removeRevokedPortal(binding)
            return r
        }
        // Err has already returned above, so r can only be Ok here.
        val response = (r as Outcome.Ok).value
        val filtered = model.graph.portalAdditionsIn(response)
        if (filtered.allXtreams().isEmpty() && filtered.cloudtvs.isEmpty() && filtered.emby == null) {
            // Every service the portal returned is already on this device.
            model.graph.portalAdditions.value = null
            error("Everything your provider offers is already on this device.")
        }
        return Outcome.Ok(filtered)
    }
}
