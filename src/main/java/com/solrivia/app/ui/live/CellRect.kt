package com.solrivia.app.ui.live

/**
 * A cell's rectangle, with its centre point.
 */
data class CellRect(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    /**
     * Midpoint of the two edges, e.g. left 10 and right 30 give 20.
     */
    val centerX: Float get() = (left + right) / 2f
    val centerY: Float get() = (top + bottom) / 2f
}
