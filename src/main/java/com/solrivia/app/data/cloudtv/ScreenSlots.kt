package com.solrivia.app.data.cloudtv

import kotlin.ranges.coerceAtLeast

/**
 * Example: 4 plan, 1 other gives 3 screens; 2 plan, 5 other gives 1.
 */
data class ScreenSlots(
    val planDevices: Int,
    val otherDevices: Int,
) {
    /** Plan devices minus other devices, never below 1. */
    val screens: Int
        get() = (planDevices - otherDevices).coerceAtLeast(1)
}
