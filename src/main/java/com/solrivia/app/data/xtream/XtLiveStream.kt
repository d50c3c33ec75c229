/*
 * Holds one live-stream entry decoded from JSON with kotlinx.serialization, where snake_case keys
 * map onto camelCase properties through SerialName.
 */
package com.solrivia.app.data.xtream

import com.solrivia.app.core.FlexInt
import com.solrivia.app.core.FlexLong
import com.solrivia.app.core.FlexString
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes as 0, 0L or an empty string; name alone
 * uses the plain String decoder rather than FlexString.
 */
@Serializable
data class XtLiveStream(
    @Serializable(with = FlexInt::class) val num: Int = 0,
    val name: String = "",
    @SerialName("stream_id") @Serializable(with = FlexInt::class) val streamId: Int = 0,
    @SerialName("stream_icon") @Serializable(with = FlexString::class) val streamIcon: String = "",
    @SerialName("epg_channel_id") @Serializable(with = FlexString::class) val epgChannelId: String = "",
    @SerialName("category_id") @Serializable(with = FlexString::class) val categoryId: String = "",
    @SerialName("tv_archive") @Serializable(with = FlexInt::class) val tvArchive: Int = 0,
    @SerialName("tv_archive_duration") @Serializable(with = FlexInt::class) val tvArchiveDuration: Int = 0,
    @Serializable(with = FlexLong::class) val added: Long = 0L,
)
