package com.solrivia.app.ui.live

/**
 * Top level rather than in the companion, which the entries can't read while the enum
 * initializes. -1 matches no cells index; equal-tile layouts use it, the others use 0.
 */
private const val NO_FEATURE = -1

/**
 * Built-in multi-view layouts. [cells] are fractional rectangles of the screen.
 */
internal enum class MultiLayout(val label: String, val feature: Int, val cells: List<CellRect>) {
    /** 2 × 2 — four equal tiles. */
    QUAD(
        label = "2 × 2",
        feature = NO_FEATURE,
        cells = listOf(
            CellRect(0f, 0f, 0.5f, 0.5f),
            CellRect(0.5f, 0f, 1f, 0.5f),
            CellRect(0f, 0.5f, 0.5f, 1f),
            CellRect(0.5f, 0.5f, 1f, 1f),
        ),
    ),

    /** Centered top cell; three equal bottom cells. */
    ONE_PLUS_THREE(
        label = "1 + 3",
        feature = 0,
        cells = listOf(
            CellRect(0.28f, 0f, 0.72f, 0.55f),
            CellRect(0f, 0.55f, 0.3333f, 1f),
            CellRect(0.3333f, 0.55f, 0.6667f, 1f),
            CellRect(0.6667f, 0.55f, 1f, 1f),
            ),
    ),

    /** Centered top cell; two equal bottom cells. */
    ONE_PLUS_TWO(
        label = "1 + 2",
        feature = 0,
        cells = listOf(
            CellRect(0.28f, 0f, 0.72f, 0.55f),
            CellRect(0.1667f, 0.55f, 0.5f, 1f),
            CellRect(0.5f, 0.55f, 0.8333f, 1f),
        ),
    ),

    /** Tall feature cell on the left; two stacked smaller cells on the right. */
    LEFT_BIG(
        label = "Big left + 2",
        feature = 0,
        cells = listOf(
            CellRect(0f, 0f, 0.6f, 1f),
            CellRect(0.6f, 0f, 1f, 0.5f),
            CellRect(0.6f, 0.5f, 1f, 1f),
        ),
    ),

    /** Two cells side by side. */
    TWO_VERTICAL(
        label = "Side by side",
        feature = NO_FEATURE,
        cells = listOf(
            CellRect(0f, 0f, 0.5f, 1f),
            CellRect(0.5f, 0f, 1f, 1f),
        ),
    ),

    /** Two vertically stacked cells. */
    TWO_HORIZONTAL(
        label = "Stacked",
        feature = NO_FEATURE,
        cells = listOf(
            CellRect(0.25f, 0f, 0.75f, 0.5f),
            CellRect(0.25f, 0.5f, 0.75f, 1f),
        ),
    ),
    /**
     * The semicolon ends the entry list; Kotlin requires it before the members that follow.
     */
    ;

    /**
     * One per rectangle, e.g. QUAD gives 4 and ONE_PLUS_TWO gives 3.
     */
    val visibleCount: Int get() = cells.size

    companion object {
        /**
         * Exact, case-sensitive match on the constant name, not the label; null or unknown names
         * give null.
         */
        fun byName(name: String?): MultiLayout? =
            name?.let { entries.firstOrNull { l -> l.name == it } }
    }
}
