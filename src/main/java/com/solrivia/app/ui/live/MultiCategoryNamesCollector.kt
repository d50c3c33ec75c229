/*
 * Collects category-name emissions: each one is stored on the view model, and then the model's
 * visible category list is recomputed and set.
 */
package com.solrivia.app.ui.live

import com.solrivia.app.data.categories.CategoryNames
import kotlinx.coroutines.flow.FlowCollector

class MultiCategoryNamesCollector(private val model: MultiviewViewModel) : FlowCollector<CategoryNames> {
    override suspend fun emit(value: CategoryNames) {
        model.categoryNames = value
        model.setCategories(model.visibleCategories())
    }
}
