package com.solrivia.app.data.cloudtv

import com.solrivia.app.core.FlexInt
import kotlinx.serialization.Serializable

/** One category and its channels. */
@Serializable
internal data class CtCategory(
    @Serializable(with = FlexInt::class) val id: Int = 0,
    val name: String = "",
    @Serializable(with = FlexInt::class) val position: Int = 0,
    val channels: List<CtChannel> = emptyList(),
)
