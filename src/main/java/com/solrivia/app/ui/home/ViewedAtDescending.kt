/*
 * Sorts Viewed entries by descending at, by comparing second.at against first.at.
 */
package com.solrivia.app.ui.home

import com.solrivia.app.data.catalog.Viewed

object ViewedAtDescending : Comparator<Viewed> {
            override fun compare(first: Viewed, second: Viewed): Int = second.at.compareTo(first.at)
        }
