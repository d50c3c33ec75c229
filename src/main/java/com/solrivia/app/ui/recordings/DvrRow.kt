package com.solrivia.app.ui.recordings

/**
 * Linha da tela "Gravações".
 */
internal sealed interface DvrRow
