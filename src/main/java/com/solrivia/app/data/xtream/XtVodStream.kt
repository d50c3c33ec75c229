/*
 * Holds one stream entry decoded from JSON by kotlinx.serialization, with SerialName mapping the
 * snake_case keys onto Kotlin properties.
 */
package com.solrivia.app.data.xtream

import com.solrivia.app.core.FlexInt
import com.solrivia.app.core.FlexLong
import com.solrivia.app.core.FlexString
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so an entry missing a key still decodes (a missing stream_id or
 * added gives 0); all fields except name are read through the FlexInt, FlexString or FlexLong
 * serializers.
 */
@Serializable
data class XtVodStream(
    @SerialName("stream_id") @Serializable(with = FlexInt::class)
    val streamId: Int = 0,
    val name: String = "",
    @SerialName("stream_icon") @Serializable(with = FlexString::class)
    val streamIcon: String = "",
    @SerialName("category_id") @Serializable(with = FlexString::class)
    val categoryId: String = "",
    @SerialName("container_extension") @Serializable(with = FlexString::class)
    val containerExtension: String = "",
    @Serializable(with = FlexString::class)
    val rating: String = "",
    @Serializable(with = FlexLong::class)
    val added: Long = 0,
)
