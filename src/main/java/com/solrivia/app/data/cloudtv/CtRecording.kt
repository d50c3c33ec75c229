/*
 * Holds one recording entry decoded by kotlinx.serialization from snake_case JSON keys into a data
 * class, with every field read through its own Flex serializer.
 */
package com.solrivia.app.data.cloudtv

import com.solrivia.app.core.FlexInt
import com.solrivia.app.core.FlexLong
import com.solrivia.app.core.FlexString
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a key missing from the input yields 0 or an empty string
 * instead of a decoding error; url has no SerialName, so its JSON key is the property name itself.
 */
@Serializable
data class CtRecording(
    @SerialName("pvr_id")      @Serializable(with = FlexLong::class)   val pvrId: Long = 0L,
    @SerialName("channel_id")  @Serializable(with = FlexInt::class)    val channelId: Int = 0,
    @SerialName("program_id")  @Serializable(with = FlexLong::class)   val programId: Long = 0L,
    @SerialName("program_name")@Serializable(with = FlexString::class) val programName: String = "",
    @SerialName("channel_name")@Serializable(with = FlexString::class) val channelName: String = "",
    @SerialName("channel_icon")@Serializable(with = FlexString::class) val channelIcon: String = "",
    @SerialName("ut_start")    @Serializable(with = FlexLong::class)   val utStart: Long = 0L,
    @SerialName("ut_end")      @Serializable(with = FlexLong::class)   val utEnd: Long = 0L,
    @Serializable(with = FlexString::class) val url: String = "",
    @SerialName("bitrate")     @Serializable(with = FlexInt::class)    val bitrate: Int = 0,
)
