package com.solrivia.app.ui.mobile

/**
 * Chip de secção do menu mobile: etiqueta visível e rota passada ao navigate.
 */
internal data class SectionChip(val label: String, val route: String)
