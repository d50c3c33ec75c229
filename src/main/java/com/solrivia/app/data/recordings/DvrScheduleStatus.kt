/*
 * Serializable two-state status: scheduled, or currently recording.
 */
package com.solrivia.app.data.recordings

import kotlinx.serialization.Serializable

@Serializable
enum class DvrScheduleStatus { SCHEDULED, RECORDING }
