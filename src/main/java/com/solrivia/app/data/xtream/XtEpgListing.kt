/*
 * Holds one listing decoded with kotlinx.serialization, with its title, description, archive flag
 * and start and stop timestamps, each field read through a Flex serializer from the core package.
 */
package com.solrivia.app.data.xtream

import com.solrivia.app.core.FlexInt
import com.solrivia.app.core.FlexLong
import com.solrivia.app.core.FlexString
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent timestamps decode as 0L and absent text as an empty string, so a missing time cannot be
 * told apart from epoch zero.
 */
@Serializable
data class XtEpgListing(
    @SerialName("has_archive") @Serializable(with = FlexInt::class)
    val hasArchive: Int = -1, // -1 when the field is absent
    @Serializable(with = FlexString::class)
    val title: String = "",
    @Serializable(with = FlexString::class)
    val description: String = "",
    @SerialName("start_timestamp") @Serializable(with = FlexLong::class)
    val startTimestamp: Long = 0L,
    @SerialName("stop_timestamp") @Serializable(with = FlexLong::class)
    val stopTimestamp: Long = 0L,
)
