/*
 * Decodes storage figures; every field is read through FlexDouble.
 */
package com.solrivia.app.data.cloudtv

import com.solrivia.app.core.FlexDouble
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode as 0.0, and the total_hours key fills totalHours.
 */
@Serializable
data class CtStorage(
    @Serializable(FlexDouble::class) val total: Double = 0.0,
    @Serializable(FlexDouble::class) val used: Double = 0.0,
    @SerialName("total_hours")
    @Serializable(FlexDouble::class) val totalHours: Double = 0.0,
)
