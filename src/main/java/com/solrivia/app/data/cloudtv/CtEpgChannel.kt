/*
 * Describes one guide channel as decoded from serialized data, with its programs held as CtProgram
 * items.
 */
package com.solrivia.app.data.cloudtv

import com.solrivia.app.core.FlexInt
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys fall back to the defaults; id and both flags decode through FlexInt.
 */
@Serializable
data class CtEpgChannel(
    @Serializable(with = FlexInt::class) val id: Int = 0,
    val name: String = "",
    @SerialName("is_dveo") @Serializable(with = FlexInt::class) val isDveo: Int = 0,
    @SerialName("is_flussonic") @Serializable(with = FlexInt::class) val isFlussonic: Int = 0,
    val epgdata: List<CtProgram> = emptyList(),
)
