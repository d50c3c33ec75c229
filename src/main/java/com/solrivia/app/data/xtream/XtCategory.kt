/*
 * Holds one category record decoded with kotlinx.serialization from category_id and category_name;
 * a missing key leaves an empty string.
 */
package com.solrivia.app.data.xtream

import com.solrivia.app.core.FlexString
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class XtCategory(
    @SerialName("category_id") @Serializable(with = FlexString::class)
    val id: String = "",
    @SerialName("category_name")
    val name: String = "",
)
