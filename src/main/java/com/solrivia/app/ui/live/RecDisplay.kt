package com.solrivia.app.ui.live

/** A row in the recordings list — a finished recording or a scheduled-not-finished timer. */
internal sealed interface RecDisplay
