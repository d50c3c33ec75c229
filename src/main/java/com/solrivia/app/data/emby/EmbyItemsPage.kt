package com.solrivia.app.data.emby

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One page of an Emby item query: the items and how many match in all. */
@Serializable
data class EmbyItemsPage(
    @SerialName("Items") val items: List<EmbyItem> = emptyList(),
    @SerialName("TotalRecordCount") val totalRecordCount: Int = 0,
)
