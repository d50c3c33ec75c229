package com.solrivia.app.data.cloudtv

import com.solrivia.app.core.FlexInt
import com.solrivia.app.core.FlexString
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Per-product flags + Akamai key.
 */
@Serializable
data class CtProduct(
    @Serializable(with = FlexString::class) @SerialName("akamai_key") val akamaiKey: String = "",
    @Serializable(with = FlexString::class) @SerialName("akamai_legacy_key") val akamaiLegacyKey: String = "",
    @Serializable(with = FlexInt::class) @SerialName("product_has_epg") val hasEpg: Int = 0,
    @Serializable(with = FlexInt::class) @SerialName("catchup_days") val catchupDays: Int = 0,
)
