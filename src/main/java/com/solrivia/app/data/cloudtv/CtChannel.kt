package com.solrivia.app.data.cloudtv

import com.solrivia.app.core.FlexInt
import com.solrivia.app.core.FlexString
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A live channel. */
@Serializable
data class CtChannel(
    @SerialName("channel_id") @Serializable(with = FlexInt::class) val channelId: Int = 0,
    @SerialName("channel_number") @Serializable(with = FlexInt::class) val channelNumber: Int = 0,
    val name: String = "",
    @SerialName("group_id") @Serializable(with = FlexInt::class) val groupId: Int = 0,
    @SerialName("group_name") val groupName: String = "",
    @Serializable(with = FlexString::class) val icon: String = "",
    @SerialName("url_high") @Serializable(with = FlexString::class) val urlHigh: String = "",
    @SerialName("url_low") @Serializable(with = FlexString::class) val urlLow: String = "",
    @SerialName("standard_url") @Serializable(with = FlexString::class) val standardUrl: String = "",
    @SerialName("url_interactivetv") @Serializable(with = FlexString::class) val urlInteractiveTv: String = "",
    @SerialName("is_flussonic") @Serializable(with = FlexInt::class) val isFlussonic: Int = 0,
    @SerialName("is_dveo") @Serializable(with = FlexInt::class) val isDveo: Int = 0,
    @SerialName("drm_stream") @Serializable(with = FlexString::class) val drmStream: String = "",
    /** Defaults to "true" when absent. */
    @SerialName("akamai_token") @Serializable(with = FlexString::class) val akamaiToken: String = "true",
) {
    // Prefers url_high, then standard_url, then url_low.
    val streamUrl: String
        get() = urlHigh.ifBlank { standardUrl.ifBlank { urlLow } }

    /** True when url_interactivetv is set. */
    val hasCatchup: Boolean get() = urlInteractiveTv.isNotBlank()
    /** True when drm_stream is "true" (any case) or "1". */
    val isDrm: Boolean get() = drmStream.equals("true", true) || drmStream == "1"
    /** False only when akamai_token is "false" (any case) or "0". */
    val needsToken: Boolean get() = !akamaiToken.equals("false", true) && akamaiToken != "0"
}
