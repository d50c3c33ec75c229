package com.solrivia.app.data.epg

/**
 * Política del EPG de portal.
 *
 * Sin dependencias de Android → testeable en JVM.
 */
object PortalEpgOffer {

    /**
     * Los [liveLines] que deben ofrecerse al EPG del portal: su clave de cuenta
     * está en [ownedAccountKeys] y no figura ni en `portalSync` ni en
     * `portalOffered` de [data]. Se conserva una sola línea por clave.
     * Si el EPG del portal no está disponible, devuelve una lista vacía.
     */
    fun lines(
        liveLines: List<Pair<String, String>>,
        ownedAccountKeys: Collection<String>,
        data: ExtraEpgData,
        portalEpgAvailable: Boolean,
    ): List<Pair<String, String>> {
        // Unavailability overrides everything, so no line is offered whatever data holds.
        if (!portalEpgAvailable) return emptyList()
        // The first line for each key wins, following the order of liveLines; lines sharing a key
        // are kept or dropped together.
        return liveLines.asSequence()
            .filter { (key, _) -> key in ownedAccountKeys }
            .filterNot { (key, _) -> key in data.portalSync || key in data.portalOffered }
            .distinctBy { (key, _) -> key }
            .toList()
    }
}
