/*
 * Holds one decoded record of three Long and three String fields, each read through a Flex
 * serializer; the defaults let absent keys decode as 0 or an empty string.
 */
package com.solrivia.app.data.cloudtv

import com.solrivia.app.core.FlexLong
import com.solrivia.app.core.FlexString
import kotlinx.serialization.Serializable

@Serializable
data class CtProgram(
    @Serializable(with = FlexLong::class) val id: Long = 0,
    @Serializable(with = FlexLong::class) val s: Long = 0,
    @Serializable(with = FlexLong::class) val e: Long = 0,
    @Serializable(with = FlexString::class) val n: String = "",
    @Serializable(with = FlexString::class) val d: String = "",
    @Serializable(with = FlexString::class) val i: String = "",
)
