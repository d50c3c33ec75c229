package com.solrivia.app.data.xtream

import com.solrivia.app.core.FlexInt
import com.solrivia.app.core.FlexLong
import com.solrivia.app.core.FlexString
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Xtream user info. auth, exp_date, is_trial and the connection counts are
 * read with the lenient Flex serializers.
 */
@Serializable
data class XtUserInfo(
    val username: String = "",
    @Serializable(with = FlexInt::class) val auth: Int = 0,
    val status: String = "",
    @SerialName("exp_date")
    @Serializable(with = FlexLong::class)
    val expDate: Long = 0,
    @SerialName("is_trial")
    @Serializable(with = FlexString::class)
    val isTrial: String = "",
    @SerialName("active_cons")
    @Serializable(with = FlexInt::class)
    val activeConnections: Int = 0,
    @SerialName("max_connections")
    @Serializable(with = FlexInt::class)
    val maxConnections: Int = 0,
    @SerialName("allowed_output_formats")
    val allowedOutputFormats: List<String> = emptyList(),
)
