package com.solrivia.app.data.epg

import kotlinx.serialization.Serializable

/**
 * Fuente de EPG definida por el usuario: la URL de un feed XMLTV externo.
 * Sin dependencias de Android → testeable en JVM.
 */
@Serializable
data class ExtraEpgSource(
    /** URL del feed XMLTV (p. ej. https://epg.example/guide.xml.gz o .xml). */
    val url: String,
    /** Etiqueta opcional para reconocer la fuente. */
    val label: String = "",
)
