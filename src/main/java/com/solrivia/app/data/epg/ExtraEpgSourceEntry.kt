package com.solrivia.app.data.epg

import kotlinx.serialization.Serializable

/**
 * Una fuente EPG adicional: un feed XMLTV externo con alcance opcional.
 *
 * [accounts] = claves de cuenta asociadas al feed; por defecto vacío.
 */
@Serializable
data class ExtraEpgSourceEntry(
    val url: String,
    val label: String = "",
    val accounts: Set<String> = emptySet(),
)
