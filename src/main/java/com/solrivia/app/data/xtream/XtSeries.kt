/*
 * Describes one series entry decoded by kotlinx.serialization, reading most values through the
 * FlexInt, FlexLong or FlexString serializers.
 */
package com.solrivia.app.data.xtream

import com.solrivia.app.core.FlexInt
import com.solrivia.app.core.FlexLong
import com.solrivia.app.core.FlexString
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class XtSeries(
    @SerialName("series_id")    @Serializable(with = FlexInt::class)    val seriesId: Int = 0,
    val name: String = "",
    @Serializable(with = FlexString::class) val cover: String = "",
    @SerialName("category_id")  @Serializable(with = FlexString::class) val categoryId: String = "",
    @SerialName("last_modified") @Serializable(with = FlexLong::class)  val lastModified: Long = 0L,
    @Serializable(with = FlexString::class) val genre: String = "",
    @Serializable(with = FlexString::class) val releaseDate: String = "",
    @Serializable(with = FlexString::class) val rating: String = ""
)
