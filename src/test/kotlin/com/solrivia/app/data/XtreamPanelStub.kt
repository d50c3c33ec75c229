package com.solrivia.app.data

import com.solrivia.app.testing.StandIns

/** The stand-in Xtream panel (stubs/xtream_panel.py), started with the other stand-ins. */
object XtreamPanelStub {
    val base: String by lazy {
        StandIns.ensure()
        StandIns.XTREAM_PANEL
    }
}
